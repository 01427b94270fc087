/*
 * Runs the RTK correction path against NtripCaster, a local caster that serves stubs/sample.rtcm
 * on mount point RTCM3 to user surveyor with password secret. The connect helper fills the user
 * server form on the settings screen. The phone's position from StandInLocationServices goes up to
 * the caster as GGA, and the caster's bytes must come out at the receiver. A wrong password must
 * leave the link down while the server choice is still stored.
 */
package com.example.basesetup

import android.location.Location
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.gnss.GnssViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.NtripCaster
import stubs.StandInLocationServices
import stubs.waitFor
import java.io.File

@Config(shadows = [StandInLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
class NtripTest : AppTestBase() {
    private val rtcm = File("stubs/sample.rtcm").readBytes()
    /**
     * Port 0 lets the system pick a free port, which connect reads back through port().
     */
    private val caster = NtripCaster(0, "RTCM3", "surveyor", "secret", rtcm)

    @After
    fun closeCaster() = caster.close()

    private fun connect(password: String) {
        click("설정")
        click("RTK서버: 서버 선택")
        click("사용자 서버")
        app.onNodeWithText("주소").performTextReplacement("127.0.0.1")
        app.onNodeWithText("포트").performTextReplacement(caster.port().toString())
        app.onNodeWithText("사용자").performTextReplacement("surveyor")
        app.onNodeWithText("비밀번호").performTextReplacement(password)
        app.onNodeWithText("마운트포인트").performTextReplacement("RTCM3")
        // The second 연결 on the settings screen belongs to the RTK server; the first belongs to
        // Bluetooth.
        app.onAllNodesWithText("연결")[1].performClick()
    }

    @Test
    fun correctionsFlowFromCasterToReceiverWhileGgaGoesUp() {
        StandInLocationServices.location = Location("gps").apply { latitude = 37.5665; longitude = 126.978; altitude = 60.0 }
        receiver.connect(app, viewModel)
        connect("secret")
        app.waitFor { viewModel.isNtripConnected() }
        app.onNodeWithText("좌표 기록").assertExists() // the settings screen popped back
        assertTrue(viewModel.rtcmData.toString(), "Successfully connected to mount point. Receiving data." in viewModel.rtcmData)
        app.waitFor { caster.ggaLines.isNotEmpty() }
        // 37.5665° is 37° 33.99′ and 126.978° is 126° 58.68′, with the minutes written to seven
        // decimals.
        assertTrue(caster.ggaLines[0].startsWith("\$GPGGA,") && caster.ggaLines[0].contains(",3733.9900000,N,12658.6800000,E,"))
        assertTrue(caster.ggaLines[0] in viewModel.rtcmData)
        app.waitFor { "RTCM data received: ${rtcm.size} bytes" in viewModel.rtcmData }
        // ISO_8859_1 maps every byte to one char, so String containment checks for the raw RTCM
        // byte sequence inside what the receiver was sent.
        assertTrue(String(receiver.sent(), Charsets.ISO_8859_1).contains(String(rtcm, Charsets.ISO_8859_1)))
        click("설정")
        app.onAllNodesWithText("정지")[1].performClick()
        assertFalse(viewModel.isNtripConnected())
        app.onAllNodesWithText("연결")[1].assertExists()
    }

    @Test
    fun wrongPasswordLeavesItDisconnectedWithTheCastersAnswer() {
        connect("wrong")
        app.waitFor { viewModel.rtcmData.any { it.startsWith("Failed to connect to mount point. Response: HTTP/1.1 401") } }
        assertFalse(viewModel.isNtripConnected())
        app.onNodeWithText("GGA 주기:").assertExists()
        assertTrue(caster.ggaLines.isEmpty())
        // A view model built fresh on the same application shows what was stored, even though the
        // connection failed.
        val restarted = GnssViewModel(app.activity.application)
        assertEquals(listOf("사용자 서버", "127.0.0.1", "RTCM3"), listOf(restarted.selectedNtripServer?.name, restarted.ntripAddress, restarted.ntripMountPoint))
    }
}
