/*
 * Checks the map screen's file round trips: tracks saved as GPX and read back, AB lines built from
 * two fixes and saved as JSON then reloaded, broken AB files rejected with a dialog, and GeoJSON
 * read as reference geometry in TM metres. Files live in the activity's cache directory, and each
 * picker the app opens is answered with a file URI through answerPicker. Saving and loading are
 * not done when the click returns, so each check waits on the file or on view model state before
 * asserting.
 */
package com.example.basesetup

import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.gnss.CoordinateConverter
import com.example.gnss.GpsData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.waitFor
import java.io.File
import kotlin.math.atan2

class MapFilesTest : AppTestBase() {
    private fun file(name: String) = File(app.activity.cacheDir, name)

    /**
     * Opens the AB line panel and its 불러오기 button, then answers the picker with the given file.
     */
    private fun loadAbLine(file: File) {
        app.onNodeWithContentDescription("Generate temporary AB line").performClick()
        click("불러오기")
        answerPicker(Uri.fromFile(file))
    }

    @Test
    fun trackSavedAsGpxAndLoadedBack() {
        receiver.connect(app, viewModel)
        receiver.output(app, viewModel, GGA_A, GGA_B)
        val track = viewModel.trackHistory
        click("지도")
        app.onNodeWithContentDescription("Track 저장").performClick()
        val gpx = file("track.gpx")
        answerPicker(Uri.fromFile(gpx))
        // The wait lasts until the closing tag and its newline are present, so the file is read
        // only once it is fully written.
        app.waitFor { gpx.exists() && gpx.readText().endsWith("</gpx>\n") }
        // An AB line set beforehand must be gone once the track has been loaded.
        viewModel.abLine = listOf(GpsData(37.0, 127.0), GpsData(37.1, 127.1))
        app.onNodeWithContentDescription("지우기").performClick()
        app.onNodeWithContentDescription("Track 불러오기").performClick()
        answerPicker(Uri.fromFile(gpx))
        app.waitFor { viewModel.trackHistory.size == track.size }
        // Timestamps are compared as Double so that all four values of a point fit in one list.
        assertEquals(track.map { listOf(it.latitude, it.longitude, it.altitude, it.timestamp.toDouble()) },
            viewModel.trackHistory.map { listOf(it.latitude, it.longitude, it.altitude, it.timestamp.toDouble()) })
        assertTrue(viewModel.abLine.isEmpty())
    }

    @Test
    fun abLineSetFromFixesSavedAndLoadedBack() {
        receiver.connect(app, viewModel)
        receiver.output(app, viewModel, GGA_A)
        click("지도")
        app.onNodeWithContentDescription("Generate temporary AB line").performClick()
        // A is taken from GGA_A's fix, and B from the second fix after GGA_B arrives.
        click("새로 설정")
        click("현재 위치를 A 지점으로 설정")
        receiver.output(app, viewModel, GGA_B)
        click("현재 위치를 B 지점으로 설정")
        click("AB라인을 파일로 저장")
        val json = file("ab.json")
        answerPicker(Uri.fromFile(json))
        app.waitFor { json.exists() && json.length() > 0 }
        loadAbLine(json)
        app.waitFor { viewModel.abLine.size == 2 }
        app.onNodeWithText("불러오기 성공").assertExists()
        app.onNodeWithText("2개 지점을 불러왔습니다.").assertExists()
        // The expected values come from the GGA minutes: 33.9924 / 60 = 0.56654 for A's latitude,
        // and 59 / 60 ≈ 0.98333 for B's longitude.
        assertEquals(37.56654, viewModel.abLine[0].latitude!!, 1e-9)
        assertEquals(126.98333333, viewModel.abLine[1].longitude!!, 1e-6)
        val (ax, ay) = CoordinateConverter.transform(37.56654, 126.9782, "EPSG:5186")
        val (bx, by) = CoordinateConverter.transform(37.56666667, 126.98333333, "EPSG:5186")
        // Grid rotation follows the AB line: it is the direction from A to B in EPSG:5186 metres,
        // atan2 of the northing difference over the easting difference, in degrees.
        assertEquals(Math.toDegrees(atan2(by - ay, bx - ax)), viewModel.gridRotation.toDouble(), 1e-2)
        // Two fixes were received, yet the track is empty at the end.
        assertTrue(viewModel.trackHistory.isEmpty())
    }

    @Test
    fun unusableAbLineFilesAreReportedAndChangeNothing() {
        // Each case pairs file content with the message expected in the failure dialog. The cases
        // are a single point, two points without a complete coordinate pair, and cut-off JSON
        // whose parser message is shown as it is.
        val cases = mapOf(
            """{"points":[{"latitude":37.5,"longitude":127.0}]}""" to "파일에 A/B 라인 정보가 충분하지 않습니다.",
            """{"points":[{"latitude":37.5},{"longitude":127.0}]}""" to "파일에 유효한 좌표가 없습니다.",
            """{"points":""" to "End of input at character 10 of {\"points\":"
        )
        click("지도")
        cases.entries.forEachIndexed { i, (content, message) ->
            loadAbLine(file("bad$i.json").apply { writeText(content) })
            app.waitFor { app.onAllNodes(androidx.compose.ui.test.hasText("불러오기 실패")).fetchSemanticsNodes().isNotEmpty() }
            app.onNodeWithText(message).assertExists()
            click("확인")
        }
        assertTrue(viewModel.abLine.isEmpty())
    }

    @Test
    fun geoJsonLinesAndPolygonsBecomeTmReferenceLines() {
        // The file holds one LineString, one MultiPolygon with a closed ring and one Point; only
        // the first two are expected to come back.
        val geoJson = file("reference.geojson").apply {
            writeText("""{"type":"FeatureCollection","features":[
                {"type":"Feature","geometry":{"type":"LineString","coordinates":[[127.0,38.0],[127.001,38.0]]}},
                {"type":"Feature","geometry":{"type":"MultiPolygon","coordinates":[[[[127.0,38.0],[127.001,38.0],[127.001,38.001],[127.0,38.0]]]]}},
                {"type":"Feature","geometry":{"type":"Point","coordinates":[127.0,38.0]}}]}""")
        }
        click("지도")
        app.onNodeWithContentDescription("기준선 불러오기").performClick()
        answerPicker(Uri.fromFile(geoJson))
        app.waitFor { viewModel.referenceLinesTm.isNotEmpty() }
        val line = viewModel.referenceLinesTm.single()
        // The first vertex lies at 38° N, 127° E, which EPSG:5186 maps to 200000, 600000.
        assertEquals(200000.0, line[0].x, 1e-3)
        assertEquals(600000.0, line[0].y, 1e-3)
        assertEquals(87.8, line[1].x - line[0].x, 0.1) // 0.001° of longitude at 38° N
        // The closing vertex repeats the first and is kept, so the ring yields four points.
        assertEquals(4, viewModel.referencePolygonsTm.single().size)
    }
}
