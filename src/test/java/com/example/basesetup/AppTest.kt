/*
 * Drives the app's main flows through their visible Korean labels: moving between the main,
 * settings, level, map and NMEA screens, the exit dialog, and the two buttons that hand off to
 * outside activities. Each test inherits the launched MainActivity and the receiver rule from
 * AppTestBase. Its click helper scrolls a label into view before tapping it.
 */
package com.example.basesetup

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppTest : AppTestBase() {

    @Test
    fun startsOnMainAndOpensEachRouteFromItsControl() {
        app.onNodeWithText("NMEA-0183 데이터 (블루투스)").assertExists()
        click("설정")
        app.onNodeWithText("GGA 주기:").assertExists()
        app.onAllNodesWithText("정지")[0].performClick()
        click("레벨")
        app.onNodeWithText("현재 고도").assertExists()
        click("돌아가기")
        click("지도")
        app.onNodeWithText("고도: N/A").assertExists()
        app.onNodeWithContentDescription("返回").performClick()
        click("NMEA-0183 데이터 (블루투스)")
        app.onNodeWithText("GPGGA 데이터를 기다리는 중...").assertExists()
        app.onNodeWithContentDescription("뒤로").performClick()
        app.onNodeWithText("좌표 기록").assertExists()
    }

    @Test
    fun exitDialogFinishesOnYesAndStaysOnNo() {
        // A back press alone opens the exit dialog. 아니오 closes it without finishing the activity,
        // while the 종료 button leads to a 예 that does finish it.
        app.activity.onBackPressedDispatcher.onBackPressed()
        click("아니오")
        app.onNodeWithText("앱 종료").assertDoesNotExist()
        assertFalse(app.activity.isFinishing)
        click("종료")
        click("예")
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun vendorLinkAndBatteryButtonStartTheirIntents() {
        click("GNSS-VENDOR.EXAMPLE (주)예시기업")
        // nextStartedActivity removes each intent as it is read, so the later read for the battery
        // button sees only the intent started after the link.
        val link = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("http://www.gnss-vendor.example"), link.data)
        click("설정")
        click("배터리 최적화 제외")
        val battery = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals(Uri.parse("package:com.example.basesetup"), battery.data)
    }
}
