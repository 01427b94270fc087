/*
 * Checks the Bluetooth receiver path from both ends. NMEA lines fed through ReceiverStandIn must
 * show on the main, record and NMEA screens. A GGA rate picked in settings must be written to the
 * receiver. A device picked from the list must be refused by the hardware check.
 */
package com.example.basesetup

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ReceiverTest : AppTestBase() {

    @Test
    fun receiverOutputReachesMainAndNmeaScreens() {
        receiver.connect(app, viewModel)
        receiver.output(app, viewModel, GGA_A, GST)
        app.onNodeWithText("RTK 상태: RTK Fix").assertExists()
        // The height is 38.512 plus the 23.100 separation.
        app.onNodeWithText("고도: 61.612 m").assertExists()
        app.onNodeWithText("수평 정확도: 0.014 m").assertExists()
        app.onNodeWithText("수직 정확도: 0.019 m").assertExists()
        app.onNodeWithText(GST).assertExists()
        val trackSize = viewModel.trackHistory.size
        receiver.output(app, viewModel, GGA_B)
        // Each new GGA fix adds one point to the track.
        assertEquals(trackSize + 1, viewModel.trackHistory.size)
        click("좌표 기록")
        app.onNodeWithText("기록 1: X=", substring = true).assertExists()
        click("NMEA-0183 데이터 (블루투스)")
        app.onNodeWithText(GGA_B).assertExists()
        app.onNodeWithText("3734.0000000 N").assertExists()
        app.onNodeWithText("Real Time Kinematic (Fix)").assertExists()
        app.onNodeWithText("23.100 M").assertExists()
    }

    @Test
    fun ggaRateCommandGoesToTheReceiver() {
        receiver.connect(app, viewModel)
        click("설정")
        click("1 회/초")
        click("5")
        click("명령 전송")
        // 5 a second means one GGA every 1/5 = 0.2 s. The command ends in CR LF, and the choice is
        // stored as the string 5.
        assertEquals("gpgga com1 0.2\r\n", String(receiver.sent()))
        app.onNodeWithText("전송된 메시지: gpgga com1 0.2").assertExists()
        assertEquals("5", app.activity.getSharedPreferences("app_prefs", 0).getString("gga_interval", null))
    }

    @Test
    fun hardwareCheckRefusesThePickedDevice() {
        click("설정")
        click("블루투스 : 기기 선택")
        click("GNSS Receiver")
        app.onAllNodesWithText("연결")[0].performClick()
        // The refusal shows as a toast, yet the picked device's address is still stored under
        // last_bt_device_address.
        assertEquals("정품 하드웨어가 아닙니다. 연결할 수 없습니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(viewModel.isConnected())
        assertEquals("00:11:22:33:44:55", app.activity.getSharedPreferences("app_prefs", 0).getString("last_bt_device_address", null))
    }
}
