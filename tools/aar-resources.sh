#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin copied into
# target/aar-files, puts their classes on the class paths (target/classes), makes their resources
# readable by Debian's aapt and runs aapt once over the app's and the AARs' resources, writing the
# R classes of the app and of every library package and target/app-res.ap_ for Robolectric.
set -euo pipefail
cd "$1"
t=target
rm -rf "$t/aar-res"
mkdir -p "$t/aar-res" "$t/generated-sources/aapt" "$t/classes"
res=()
packages=com.example.gnss
for aar in "$t"/aar-files/*/*.aar; do
    d="$t/aar-res/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    for jar in "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt 10 knows neither android:lStar nor aapt2's <id name="x"/> form.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' \
            -e '/<attr name="android:lStar"/d' \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
        res+=(-S "$d/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$t/generated-sources/aapt" -F "$t/app-res.ap_" --extra-packages "$packages"
