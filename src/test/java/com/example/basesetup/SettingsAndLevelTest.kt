/*
 * Checks settings whose effects show on other screens: the coordinate system label on the main
 * screen, a loaded geoid model giving a height for each fix, and antenna height feeding the level
 * screen's recorded point and difference. Persistence is checked through a fresh GnssViewModel or
 * through app_prefs. One test runs under a German locale to see how decimals are written.
 */
package com.example.basesetup

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.gnss.GnssViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.waitFor

class SettingsAndLevelTest : AppTestBase() {

    @Test
    fun pickedCoordinateSystemRelabelsMainScreenAndIsKept() {
        click("설정")
        click("좌표계: EPSG:5186")
        click("EPSG:4326")
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.onNodeWithText("좌표계: EPSG:4326").assertExists()
        app.onNodeWithText("위도: N/A").assertExists()
        assertEquals("EPSG:4326", GnssViewModel(app.activity.application).selectedCoordinateSystem)
    }

    @Test
    fun loadedGeoidGivesHeightsInsideKoreaAndStoresThemForEachFix() {
        receiver.connect(app, viewModel)
        click("설정")
        click("지오이드파일 불러오기")
        app.waitFor { viewModel.geoidModel != null }
        val geoid = viewModel.geoidModel!!
        // Seoul must fall inside the model with a height in a plausible range, while 0°, 0° lies
        // outside it and gives null.
        val seoul = geoid.geoidAt(37.56654, 126.9782)!!
        assertTrue("$seoul", seoul in 15.0..35.0)
        assertNull(geoid.geoidAt(0.0, 0.0))
        receiver.output(app, viewModel, GGA_A)
        // The view model holds the geoid height for the fix as three-decimal text in the default
        // locale.
        assertEquals(String.format("%.3f", seoul), viewModel.geoidHeight)
        app.onNodeWithText(String.format("%.3f", seoul)).assertExists()
    }

    @Test
    fun levelRecordsCorrectedAltitudeAndShowsTheDifference() {
        receiver.connect(app, viewModel)
        click("설정")
        app.onNodeWithText("안테나고").performTextReplacement("1.5")
        app.activity.onBackPressedDispatcher.onBackPressed()
        receiver.output(app, viewModel, GGA_A) // ellipsoid height 61.612
        click("레벨")
        // 61.612 minus the 1.5 antenna height is 60.112, shown as 60.11.
        app.onNodeWithText("60.11").assertExists()
        app.onAllNodesWithText("기록")[0].performClick()
        app.onNodeWithText("지점1: 60.11").assertExists()
        app.onAllNodesWithText("적용")[0].performClick()
        receiver.output(app, viewModel, GGA_B) // ellipsoid height 63.100
        // GGA_B gives 63.100 − 1.5 = 61.600, which is 1.488 above the recorded 60.112.
        app.onNodeWithText("+1.49").assertExists()
        assertEquals("60.11", app.activity.getSharedPreferences("app_prefs", 0).getString("point1_level", null))
    }

    @Test
    @Config(qualifiers = "+de")
    fun levelDifferenceShowsUnderACommaDecimalLocale() {
        receiver.connect(app, viewModel)
        receiver.output(app, viewModel, GGA_A)
        click("레벨")
        app.onAllNodesWithText("기록")[0].performClick()
        app.onAllNodesWithText("적용")[0].performClick()
        receiver.output(app, viewModel, GGA_B)
        // The shown difference uses the locale's comma, while the stored point keeps a dot. No
        // antenna height is set here, so 61.612 is stored as 61.61.
        app.onNodeWithText("+1,49").assertExists()
        assertEquals("61.61", app.activity.getSharedPreferences("app_prefs", 0).getString("point1_level", null))
    }
}
