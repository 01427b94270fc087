/*
 * Covers the map screen's own controls, reached mostly through content descriptions: the receiver
 * version in the top bar, altitude reference and pinch zoom, grid and rotation dialogs, track
 * width, altitude range, saved-track listing, and the static map with the phone's position. Text
 * dialogs are answered through answerTextDialog. Kept settings are checked by reading
 * SharedPreferences or by building a fresh GnssViewModel on the same application.
 */
package com.example.basesetup

import android.location.Location
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.navigation.compose.rememberNavController
import coil.Coil
import coil.ImageLoader
import com.example.gnss.GnssViewModel
import com.example.gnss.GpsData
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.StandInLocationServices
import stubs.waitFor
import java.io.IOException

class MapScreenTest : AppTestBase() {
    private fun tap(description: String) = app.onNodeWithContentDescription(description).performClick()

    @Test
    fun topBarShowsReceiverVersionAndTrimMode() {
        receiver.connect(app, viewModel)
        click("지도")
        app.onNodeWithText("GNSS Receiver：1.0").assertExists()
        tap("裁剪/微调AB线")
        app.onNodeWithContentDescription("取消裁剪").assertExists()
    }

    @Test
    fun altitudeTapSetsTheReferenceAndPinchZoomStopsAtItsLimit() {
        receiver.connect(app, viewModel)
        receiver.output(app, viewModel, GGA_A)
        click("지도")
        // GGA_A gives 38.512 + 23.100 = 61.612 m, and tapping the label makes that the reference.
        // GGA_B's 63.100 m then shows as +1.488, rounded to +1.49.
        click("고도: 61.61 m")
        receiver.output(app, viewModel, GGA_B)
        app.onNodeWithText("고도: +1.49 m").assertExists()
        app.onNodeWithText("2 m").assertExists() // 50 dp at 20 px a metre
        // Each pinch moves both fingers from 150 px to 10 px away from the centre, shrinking the
        // scale. Two pinches are enough to reach the limit.
        repeat(2) {
            app.onRoot().performTouchInput {
                pinch(center - Offset(150f, 0f), center - Offset(10f, 0f), center + Offset(150f, 0f), center + Offset(10f, 0f))
            }
        }
        app.onNodeWithText("50 m").assertExists() // scale stopped at 1 px a metre
    }

    @Test
    fun mapSettingsDialogsChangeGridAndClearTheTrack() {
        receiver.connect(app, viewModel)
        click("지도")
        tap("지우기") // no fix yet: nothing to restart the track from
        assertEquals(emptyList<GpsData>(), viewModel.trackHistory)
        receiver.output(app, viewModel, GGA_A, GGA_B)
        tap("网格间距设置")
        answerTextDialog("2.5", "확인")
        tap("网格间距设置")
        answerTextDialog("-5", "확인") // a negative interval is not taken
        tap("车辆旋转设置")
        answerTextDialog("30", "확인")
        assertEquals(2.5f, viewModel.gridInterval)
        assertEquals(30f, viewModel.gridRotation)
        tap("지우기")
        // With a fix present, clearing restarts the track from the current position alone.
        assertEquals(listOf(viewModel.gpsData), viewModel.trackHistory)
    }

    @Test
    fun trackWidthIsClampedAndKept() {
        click("지도")
        tap("轨迹宽度设置")
        // 12 is above the limit and is stored as 10. A new view model built on the same
        // application reads 10 back, so the width is kept.
        answerTextDialog("12", "Apply")
        assertEquals(10f, viewModel.trackWidth)
        assertEquals(10f, GnssViewModel(app.activity.application).trackWidth)
    }

    @Test
    fun altitudeRangeStepsAndStopsAtOneTenth() {
        click("지도")
        tap("convertCoordinates altitude range")
        // The width starts at 0.5 m. After 1m↓ and 0.1m↓ it rests at 0.1 m, the lowest value, and
        // then +0.1 and +1 give 1.2 m.
        app.onNodeWithText("현재 고도폭: 0.5 m").assertExists()
        click("1m↓")
        click("0.1m↓")
        app.onNodeWithText("현재 고도폭: 0.1 m").assertExists()
        click("0.1m↑")
        click("1m↑")
        app.onNodeWithText("현재 고도폭: 1.2 m").assertExists()
        click("닫기")
        app.onNodeWithText("현재 고도폭: 1.2 m").assertDoesNotExist()
        // Closing the dialog leaves 1.2 stored under altitude_range in app_prefs.
        assertEquals(1.2f, app.activity.getSharedPreferences("app_prefs", 0).getFloat("altitude_range", 0f), 1e-6f)
    }

    @Test
    fun trackSavedWithPrePointIsListedAndLoadedBack() {
        receiver.connect(app, viewModel)
        receiver.output(app, viewModel, GGA_A, GGA_B)
        // The save adds the current fix after the track, so the expected list is the track plus
        // gpsData.
        val saved = viewModel.trackHistory + viewModel.gpsData
        click("지도")
        tap("保存轨迹和前置点")
        // The file lands in filesDir, named T_ followed by eight digits, an underscore, six digits
        // and .gpx.
        app.waitFor { app.activity.filesDir.list()!!.any { it.matches(Regex("T_\\d{8}_\\d{6}\\.gpx")) } }
        tap("지우기")
        tap("选择已保存轨迹")
        // The list shows file names, and the only .gpx file is the one just saved.
        click(app.activity.filesDir.list()!!.single { it.endsWith(".gpx") })
        app.waitFor { viewModel.trackHistory.size == saved.size }
        assertEquals(saved.map { it.latitude to it.altitude }, viewModel.trackHistory.map { it.latitude to it.altitude })
    }

    @Test
    @Config(shadows = [StandInLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
    fun staticMapShowsThePhonePositionAndCompass() {
        // StandInLocationServices hands this fix to the app as the phone's position.
        StandInLocationServices.location = Location("gps").apply { latitude = 37.5665; longitude = 126.978 }
        // The raster map is the provider's (a paid key the project lacks): its request goes nowhere.
        Coil.setImageLoader(ImageLoader.Builder(app.activity).okHttpClient(
            OkHttpClient.Builder().addInterceptor { throw IOException("no map provider here") }.build()).build())
        val viewModel = viewModel
        // The screen is composed straight into the activity with its own nav controller, skipping
        // the main screen's routes. It uses the view model captured just above.
        app.activity.setContent { StaticMapScreen(rememberNavController(), viewModel) }
        app.waitFor { viewModel.lastKnownLocation != null }
        // Both coordinates are shown with five decimals.
        app.onNodeWithText("Lat: 37.56650, Lon: 126.97800").assertExists()
        app.onNodeWithContentDescription("Compass Scale").assertExists()
    }
}
