package com.example.gnss;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968605;

        public static int ic_notification = 2130968606;
    }
}
