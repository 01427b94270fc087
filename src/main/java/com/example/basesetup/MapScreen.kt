/*
 * Draws a map of GNSS data on a Compose Canvas that the user can pan, zoom and rotate. Latitude
 * and longitude are projected to EPSG:5186 planar coordinates through CoordinateConverter. All map
 * geometry is then drawn under one shared transform: a translate, a scale that also flips Y, and a
 * rotate. The view state (scale, offsets, rotation and the centering flag) lives in remembered
 * MutableState holders, which the gesture handler and helper composables receive directly; the
 * track, AB line, reference geometry and settings come from GnssViewModel. Each draw pass
 * re-centres on the chosen point when centering is on, then finds the map point under the screen
 * centre, which anchors rotation, grid extent and reference-line culling. Document pickers and
 * dialogs around the canvas feed files and typed settings back into the view model.
 */
package com.example.basesetup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Grid4x4
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.gnss.CoordinateConverter
import com.example.gnss.GnssViewModel
import com.example.gnss.GpsData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(navController: NavController, viewModel: GnssViewModel) {
    // Scale is screen pixels per map unit and starts at 20. offsetX and offsetY are the screen
    // position of map origin (0, 0), and rotation is in degrees. Each value is kept both as a
    // State holder and as a delegated var, so the holder itself can be handed to the gesture
    // handler and the var used locally.
    val scaleState = remember { mutableStateOf(20f) }
    var scale by scaleState
    val offsetXState = remember { mutableStateOf(0f) }
    var offsetX by offsetXState
    val offsetYState = remember { mutableStateOf(0f) }
    var offsetY by offsetYState
    val rotationState = remember { mutableStateOf(0f) }
    var rotation by rotationState

    // While this is true, every draw pass overwrites offsetX and offsetY to put the chosen centre
    // point in the middle of the screen, so a pan offset only persists while it is false. The
    // locate button and the LaunchedEffect below set it back to true.
    val isCenteredState = remember { mutableStateOf(true) }
    var isCentered by isCenteredState
    var showGrid by remember { mutableStateOf(true) }
    var referenceLineColor by remember { mutableStateOf(Color.Black) }
    // Null means no reference altitude is set. Once set, track segments and the altitude readout
    // are coloured by their difference from this value.
    var referenceAltitude by remember { mutableStateOf<Double?>(null) }
    val showAltitudeRangeDialogState = remember { mutableStateOf(false) }
    var showAltitudeRangeDialog by showAltitudeRangeDialogState
    val showTrackWidthDialogState = remember { mutableStateOf(false) }
    var showTrackWidthDialog by showTrackWidthDialogState
    // The text buffers for the settings dialogs take the view model's values only when first
    // remembered and are not re-read afterwards, so reopening a dialog shows the last typed text.
    val trackWidthInputState = remember { mutableStateOf(viewModel.trackWidth.toString()) }
    var trackWidthInput by trackWidthInputState
    val showGridIntervalDialogState = remember { mutableStateOf(false) }
    var showGridIntervalDialog by showGridIntervalDialogState
    var gridIntervalInput by remember { mutableStateOf(viewModel.gridInterval.toString()) }
    val showGridRotationDialogState = remember { mutableStateOf(false) }
    var showGridRotationDialog by showGridRotationDialogState
    var gridRotationInput by remember { mutableStateOf(viewModel.gridRotation.toString()) }
    // Points A and B picked in the AB-line overlay. They are drawn as markers and passed to
    // saveABLineToJson when the save picker returns.
    val pointAState = remember { mutableStateOf<GpsData?>(null) }
    var pointA by pointAState
    val pointBState = remember { mutableStateOf<GpsData?>(null) }
    var pointB by pointBState
    val isSettingABLineState = remember { mutableStateOf(false) }
    var isSettingABLine by isSettingABLineState

    // AB 라인 및 기준선 로딩 관련 상태
    val showABLineDialogState = remember { mutableStateOf(false) }
    var showABLineDialog by showABLineDialogState
    var showABLineResultDialog by remember { mutableStateOf(false) }
    var loadedABLineResult by remember { mutableStateOf<Result<List<GpsData>>?>(null) }


    // These are read during composition only to serve as LaunchedEffect keys; the canvas reads the
    // view model again inside its draw block.
    val abLine = viewModel.abLine
    val trackHistory = viewModel.trackHistory

    // Re-center the map whenever the AB line or the track changes, or the top bar asks for it
    LaunchedEffect(abLine, trackHistory, viewModel.centerRequests) {
        // The effect restarts whenever any key differs from its value at the previous composition,
        // so loading a track or an AB line snaps the view back onto the data.
        isCentered = true
    }

    // Ellipsoidal altitude minus geoid height and antenna height; a field that does not parse
    // counts as 0. Example: 45.2 − 25.0 − 1.8 = 18.4. The result is null when the fix has no
    // altitude.
    val finalAltitude = viewModel.gpsData.altitude?.let { altitude ->
        altitude - (viewModel.geoidHeight.toDoubleOrNull() ?: 0.0) - (viewModel.antennaHeight.toDoubleOrNull() ?: 0.0)
    }

    // CreateDocument opens a picker for a new file and delivers null when the user cancels, which
    // the let skips.
    val saveGpxLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri: Uri? ->
        uri?.let { viewModel.saveTrackToGpx(it) }
    }

    // The save result also ends AB-line setting mode and clears both points, even when no file was
    // chosen. The JSON is written only when both A and B are set.
    val saveABLineLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json")
    ) { uri: Uri? ->
        uri?.let {
            if (pointA != null && pointB != null) {
                viewModel.saveABLineToJson(it, pointA!!, pointB!!)
            }
        }
        isSettingABLine = false
        pointA = null
        pointB = null
    }

    // Opening a GPX file hands its Uri to the view model; a cancelled picker delivers null and
    // nothing happens.
    val loadGpxLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            viewModel.loadTrackFromGpx(it)
        }
    }

    // The result is stored and the result dialog is raised from inside loadABLineFromJson's
    // callback, so success or failure is shown only once the callback runs.
    val loadABLineLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            viewModel.loadABLineFromJson(it) { result ->
                loadedABLineResult = result
                showABLineResultDialog = true
            }
        }
    }

    // A chosen GeoJSON file is passed to loadReferenceLineFromGeoJson.
    val loadGeoJsonLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            viewModel.loadReferenceLineFromGeoJson(it)
        }
    }

    // MapScreenTopBarContent is called with the dialog flags and returns a composable lambda that
    // is invoked at once. The flags are passed as holders, so the top bar shares the same state
    // that the dialogs below read.
    Scaffold(
        topBar = {
            MapScreenTopBarContent(viewModel, navController, showGridIntervalDialogState, showTrackWidthDialogState, showABLineDialogState, showGridRotationDialogState, showAltitudeRangeDialogState)()
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.TopStart) {
            // pointerInput is keyed on Unit, so the gesture block built from the view-state
            // holders starts once and is kept. It reaches the current values through the holders,
            // not through numbers captured at creation.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .pointerInput(Unit, MapScreenTransformGestures(isCenteredState, scaleState, offsetXState, offsetYState, rotationState))
            ) {
                val track = viewModel.trackHistory
                val currentGpsData = viewModel.gpsData
                val abLine = viewModel.abLine

                // The centre point is chosen in this order: the current fix if it has a latitude,
                // else the first AB point, else the last track point, else map origin (0, 0). When
                // a latitude is present, the longitude is assumed non-null.
                if (isCentered) {
                    val centerPoint = currentGpsData.latitude?.let { currentGpsData }
                        ?: if (abLine.isNotEmpty()) abLine.first() else track.lastOrNull()
                    val (centerX, centerY) = centerPoint?.latitude?.let { latitude ->
                        CoordinateConverter.transform(latitude, centerPoint.longitude!!, "EPSG:5186")
                    } ?: Pair(0.0, 0.0)
                    // The offsets put the centre's projected point at the screen middle. Y is
                    // added because the map's Y axis is flipped. Example: width 1000, height 2000,
                    // scale 20, centre (100, 50) gives offsetX = 500 − 2000 = −1500 and offsetY =
                    // 1000 + 1000 = 2000.
                    offsetX = size.width / 2 - (scale * centerX).toFloat()
                    offsetY = size.height / 2 + (scale * centerY).toFloat()
                }

                // Map coordinates of the screen center
                val centerMapX = (size.width / 2 - offsetX) / scale
                // This inverts the mapping used for drawing, where screen x = offsetX + scale·mapX
                // and screen y = offsetY − scale·mapY. With the numbers above, centerMapX = (500 +
                // 1500) / 20 = 100.
                val centerMapY = (offsetY - size.height / 2) / scale

                // DrawScope applies these in reverse to each drawn point. The point is first
                // rotated in map units about the screen-centre map point, then scaled with Y
                // negated so north points up, then shifted by the offsets. Because the pivot is
                // the screen centre, rotating never moves the point under the crosshair.
                withTransform({
                    translate(offsetX, offsetY)
                    this.scale(scale, -scale, Offset.Zero)
                    rotate(rotation, Offset(centerMapX, centerMapY))
                }) {
                    if (showGrid) {
                        // The grid is anchored at point A of the AB line when one exists
                        val gridOrigin = if (abLine.size == 2) {
                            // The grid is anchored at point A when the AB line holds exactly two
                            // points; otherwise it uses map origin.
                            CoordinateConverter.transform(abLine[0].latitude!!, abLine[0].longitude!!, "EPSG:5186")
                        } else {
                            Pair(0.0, 0.0)
                        }
                        // Inside this transform, coordinates are grid-local: the origin sits on
                        // the grid anchor and the axes are turned by gridRotation degrees.
                        withTransform({
                            translate(gridOrigin.first.toFloat(), gridOrigin.second.toFloat())
                            rotate(viewModel.gridRotation, Offset.Zero)
                        }) {
                            val gridInterval = viewModel.gridInterval
                            // To size the grid, the screen-centre map point is moved into the same
                            // grid-local frame. It is rotated by the opposite angle, the inverse
                            // of the rotate above.
                            val angle = Math.toRadians(-viewModel.gridRotation.toDouble())
                            val dx = centerMapX - gridOrigin.first
                            val dy = centerMapY - gridOrigin.second
                            val localCenterX = (cos(angle) * dx - sin(angle) * dy).toFloat()
                            val localCenterY = (sin(angle) * dx + cos(angle) * dy).toFloat()
                            val viewWidth = size.width / scale
                            val viewHeight = size.height / scale
                            // The lines span a square around that centre whose side equals the
                            // view's diagonal in map units. This lets the grid cover the screen at
                            // any combination of map rotation and grid rotation.
                            val halfDiagonal = sqrt(viewWidth * viewWidth + viewHeight * viewHeight) / 2
                            val left = localCenterX - halfDiagonal
                            // left % gridInterval keeps the sign of left. A positive start rounds
                            // down to a multiple of the interval (left 23, interval 10 gives 20),
                            // while a negative one rounds toward zero (−23 gives −20). startY is
                            // snapped the same way.
                            val startX = left - left % gridInterval
                            val endX = localCenterX + halfDiagonal
                            val bottom = localCenterY - halfDiagonal
                            val startY = bottom - bottom % gridInterval
                            val endY = localCenterY + halfDiagonal

                            // Vertical lines run from startX in steps of gridInterval up to, but
                            // excluding, endX, each spanning the full vertical extent. The loop
                            // below does the same for horizontal lines. Stroke widths here are in
                            // map units, so lines thicken as the user zooms in.
                            var x = startX
                            while (x < endX) {
                                drawLine(
                                    color = Color.LightGray,
                                    start = Offset(x, startY),
                                    end = Offset(x, endY),
                                    strokeWidth = 0.05f
                                )
                                x += gridInterval
                            }
                            var y = startY
                            while (y < endY) {
                                drawLine(
                                    color = Color.LightGray,
                                    start = Offset(startX, y),
                                    end = Offset(endX, y),
                                    strokeWidth = 0.05f
                                )
                                y += gridInterval
                            }
                        }
                    }

                    // 기준 다각형 그리기
                    viewModel.referencePolygonsTm.forEach { polygon ->
                        if (polygon.size > 2) {
                            // Each polygon with at least three already-projected vertices becomes
                            // one closed path, filled in translucent green and then outlined in
                            // gray. Shorter vertex lists are skipped.
                            val path = Path()
                            polygon.forEachIndexed { index, coord ->
                                if (index == 0) {
                                    path.moveTo(coord.x.toFloat(), coord.y.toFloat())
                                } else {
                                    path.lineTo(coord.x.toFloat(), coord.y.toFloat())
                                }
                            }
                            path.close()
                            drawPath(
                                path = path,
                                color = Color.Green.copy(alpha = 0.3f) // 채우기 색상
                            )
                            drawPath(
                                path = path,
                                color = Color.Gray,
                                style = Stroke(width = 0.5f)
                            )
                        }
                    }

                    // 기준선 그리기
                    viewModel.referenceLinesTm.forEach { referenceLine ->
                        if (referenceLine.size > 1) {
                            // Consecutive vertex pairs form the segments, so a line with n
                            // vertices yields n − 1 segments; lines with fewer than two vertices
                            // draw nothing.
                            for (i in 0 until referenceLine.size - 1) {
                                val p1 = referenceLine[i]
                                val p2 = referenceLine[i + 1]

                                // This is the segment's bounding box in map units, tested against
                                // the view extent around the screen centre. The extent is a square
                                // as wide as the screen's diagonal, so it covers the view at any
                                // rotation.
                                val minX = min(p1.x, p2.x).toFloat()
                                val maxX = max(p1.x, p2.x).toFloat()
                                val minY = min(p1.y, p2.y).toFloat()
                                val maxY = max(p1.y, p2.y).toFloat()
                                // Example: a 1080 × 1920 px canvas has a diagonal of about 2203
                                // px, so at scale 20 the test square is about 110 map units wide.
                                val viewWidth = sqrt(size.width * size.width + size.height * size.height) / scale
                                val viewHeight = viewWidth
                                val viewLeft = centerMapX - viewWidth / 2
                                val viewRight = centerMapX + viewWidth / 2
                                val viewBottom = centerMapY - viewHeight / 2
                                val viewTop = centerMapY + viewHeight / 2

                                // Only segments overlapping the visible area are drawn
                                if (maxX >= viewLeft && minX <= viewRight && maxY >= viewBottom && minY <= viewTop) {
                                    // A segment reaches this point when its box overlaps the
                                    // square on both axes. It is dropped only when its box lies
                                    // wholly to one side of the square.
                                    drawLine(
                                        color = referenceLineColor,
                                        start = Offset(p1.x.toFloat(), p1.y.toFloat()),
                                        end = Offset(p2.x.toFloat(), p2.y.toFloat()),
                                        strokeWidth = 0.5f
                                    )
                                }
                            }
                        }
                    }

                    // The AB line is drawn only when it holds exactly two points. Both points are
                    // projected on every frame and must carry coordinates.
                    if (abLine.size == 2) {
                        val a = abLine[0]
                        val b = abLine[1]
                        val aTm = CoordinateConverter.transform(a.latitude!!, a.longitude!!, "EPSG:5186")
                        val bTm = CoordinateConverter.transform(b.latitude!!, b.longitude!!, "EPSG:5186")
                        drawLine(
                            color = Color.Magenta,
                            start = Offset(aTm.first.toFloat(), aTm.second.toFloat()),
                            end = Offset(bTm.first.toFloat(), bTm.second.toFloat()),
                            strokeWidth = 0.5f
                        )
                    }

                    // 트랙 기록 그리기 (고도에 따른 색상)
                    if (track.size > 1) {
                        // Every track point is projected on every frame, and each must have a
                        // latitude and a longitude. Each segment takes its colour from its second
                        // point.
                        for (i in 0 until track.size - 1) {
                            val p1 = track[i]
                            val p2 = track[i + 1]
                            val p1Tm = CoordinateConverter.transform(p1.latitude!!, p1.longitude!!, "EPSG:5186")
                            val p2Tm = CoordinateConverter.transform(p2.latitude!!, p2.longitude!!, "EPSG:5186")

                            // The same geoid and antenna correction as finalAltitude, applied to
                            // the segment's end point. A missing altitude is treated as 0.0 when
                            // compared below.
                            val finalDisplayAltitude = p2.altitude?.let { altitude ->
                                altitude - (viewModel.geoidHeight.toDoubleOrNull() ?: 0.0) -
                                    (viewModel.antennaHeight.toDoubleOrNull() ?: 0.0)
                            }
                            val color = referenceAltitude?.let { refAlt ->
                                val altDiff = (finalDisplayAltitude ?: 0.0) - refAlt
                                // Opacity grows with the distance from the reference, reaching
                                // full strength at altitudeRange. Example: reference 10.0, point
                                // 10.3, range 0.5 gives a difference of 0.3 and alpha 0.6 in red.
                                // Points at or below the reference are blue, and every segment is
                                // gray while no reference is set.
                                val alpha = (abs(altDiff) / viewModel.altitudeRange).toFloat().coerceIn(0f, 1f)
                                if (altDiff > 0) Color.Red.copy(alpha = alpha) else Color.Blue.copy(alpha = alpha)
                            } ?: Color.Gray

                            drawLine(
                                color = color,
                                start = Offset(p1Tm.first.toFloat(), p1Tm.second.toFloat()),
                                end = Offset(p2Tm.first.toFloat(), p2Tm.second.toFloat()),
                                strokeWidth = viewModel.trackWidth
                            )
                        }
                    }

                    // The current position is drawn only when both latitude and longitude are
                    // present. It comes after the track, so it sits on top, as a red dot of radius
                    // 0.5 map units.
                    currentGpsData.latitude?.let { latitude ->
                        currentGpsData.longitude?.let { longitude ->
                            val position = CoordinateConverter.transform(latitude, longitude, "EPSG:5186")
                            drawCircle(
                                color = Color.Red,
                                radius = 0.5f,
                                center = Offset(position.first.toFloat(), position.second.toFloat())
                            )
                        }
                    }

                    // Pending A and B picks are drawn last, as blue and green dots of radius 1 map
                    // unit.
                    pointA?.let { a ->
                        val position = CoordinateConverter.transform(a.latitude!!, a.longitude!!, "EPSG:5186")
                        drawCircle(
                            color = Color.Blue,
                            radius = 1f,
                            center = Offset(position.first.toFloat(), position.second.toFloat())
                        )
                    }

                    pointB?.let { b ->
                        val position = CoordinateConverter.transform(b.latitude!!, b.longitude!!, "EPSG:5186")
                        drawCircle(
                            color = Color.Green,
                            radius = 1f,
                            center = Offset(position.first.toFloat(), position.second.toFloat())
                        )
                    }
                }
                
                // The crosshair is drawn in screen pixels, outside the map transform. It marks the
                // screen centre, which is the pivot of map rotation, and shows only while
                // centering is off, since a centred view already puts the chosen point there.
                if (!isCentered) {
                    val crosshairLength = 20.dp.toPx()
                    val crosshairStrokeWidth = 2.dp.toPx()

                    // 가로 선 (중심을 기준으로 좌우로 그림)
                    drawLine(
                        color = Color.Red,
                        start = Offset(size.width / 2 - crosshairLength / 2, size.height / 2),
                        end = Offset(size.width / 2 + crosshairLength / 2, size.height / 2),
                        strokeWidth = crosshairStrokeWidth
                    )

                    // 세로 선 (중심을 기준으로 상하로 그림)
                    drawLine(
                        color = Color.Red,
                        start = Offset(size.width / 2, size.height / 2 - crosshairLength / 2),
                        end = Offset(size.width / 2, size.height / 2 + crosshairLength / 2),
                        strokeWidth = crosshairStrokeWidth
                    )
                }
            }

            // AB 라인 불러오기 선택 다이얼로그
            if (showABLineDialog) {
                // This dialog chooses between picking a new AB line and loading one from a file.
                AlertDialog(
                    onDismissRequest = { showABLineDialog = false },
                    confirmButton = {
                        Row {
                            // Starting a new AB line discards any earlier picks and opens the
                            // setting overlay.
                            TextButton(onClick = {
                                showABLineDialog = false
                                pointA = null
                                pointB = null
                                isSettingABLine = true
                            }) {
                                Text("새로 설정")
                            }
                            TextButton(onClick = {
                                showABLineDialog = false
                                loadABLineLauncher.launch(arrayOf("application/json", "*/*"))
                            }) {
                                Text("불러오기")
                            }
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showABLineDialog = false }) {
                            Text("취소")
                        }
                    },
                    title = { Text("AB 라인") },
                    text = { Text("AB 라인을 새로 설정하거나 파일에서 불러옵니다.") }
                )

            }

            // AB 라인 불러오기 결과 다이얼로그
            if (showABLineResultDialog) {
                // The result is read once into a local, so the title and the text show the same
                // value.
                val result = loadedABLineResult
                AlertDialog(
                    onDismissRequest = { showABLineResultDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            showABLineResultDialog = false
                            loadedABLineResult = null
                        }) {
                            Text("확인")
                        }
                    },
                    title = {
                        Text(if (result?.isSuccess == true) "불러오기 성공" else "불러오기 실패")
                    },
                    text = {
                        val points = result?.getOrNull()
                        if (points != null) {
                            // On success, the number of loaded points is shown. Otherwise the
                            // exception message is shown, with a fixed fallback text when there is
                            // none.
                            Text("${points.size}개 지점을 불러왔습니다.")
                        } else {
                            Text(result?.exceptionOrNull()?.message ?: "알 수 없는 오류")
                        }
                    }
                )
            }
            // While AB-line setting is active, a dimmed full-screen layer covers the map with the
            // setting card centred on it.
            if (isSettingABLine) {
                // 반투명 배경
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .clickable(enabled = false) { },
                    contentAlignment = Alignment.Center
                ) {
                    // 세부 정보 표시 카드
                    Card(
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        // The card content gets the save launcher and the A, B and setting-mode
                        // holders, sharing the same state that the canvas markers and the save
                        // callback read.
                        MapScreenABLineContent(viewModel, saveABLineLauncher, pointAState, pointBState, isSettingABLineState)
                    }
                }
            }

            // Saved tracks of the app's own files, opened from the top bar
            viewModel.savedTrackFiles?.let { files ->
                AlertDialog(
                    onDismissRequest = { viewModel.savedTrackFiles = null },
                    confirmButton = {
                        TextButton(onClick = { viewModel.savedTrackFiles = null }) {
                            Text("취소")
                        }
                    },
                    title = { Text("저장된 트랙") },
                    text = {
                        Column {
                            // A non-null empty list still opens the dialog and shows a notice
                            // instead of entries; setting the list to null closes it.
                            if (files.isEmpty()) Text("저장된 트랙이 없습니다.")
                            // Choosing a file closes the dialog first, then loads that file
                            // through a file Uri.
                            files.forEach { file ->
                                TextButton(onClick = {
                                    viewModel.savedTrackFiles = null
                                    viewModel.loadTrackFromGpx(Uri.fromFile(file))
                                }) {
                                    Text(file.name)
                                }
                            }
                        }
                    }
                )
            }

            // This dialog has only a confirm button, built by MapScreenAltitudeRangeButton from
            // the same flag holder; the controls themselves come from MapAltitudeControls.
            if (showAltitudeRangeDialog) {
                AlertDialog(
                    onDismissRequest = { showAltitudeRangeDialog = false },
                    confirmButton = { MapScreenAltitudeRangeButton(showAltitudeRangeDialogState) },
                    title = { Text("고도 범위") },
                    text = { MapAltitudeControls(viewModel) }
                )
            }

            // Parsing and applying trackWidthInput is left to TrackWidthConfirmButton, which
            // receives the same text holder that the field edits.
            if (showTrackWidthDialog) {
                AlertDialog(
                    onDismissRequest = { showTrackWidthDialog = false },
                    confirmButton = { TrackWidthConfirmButton(viewModel, trackWidthInputState, showTrackWidthDialogState) },
                    dismissButton = {
                        TextButton(onClick = { showTrackWidthDialog = false }) {
                            Text("취소")
                        }
                    },
                    title = { Text("트랙 두께") },
                    text = {
                        OutlinedTextField(
                            value = trackWidthInput,
                            onValueChange = { trackWidthInput = it },
                            singleLine = true
                        )
                    }
                )
            }

            // Only input that parses as a number of at least 0 is applied. Any other input closes
            // the dialog and leaves the interval unchanged.
            if (showGridIntervalDialog) {
                AlertDialog(
                    onDismissRequest = { showGridIntervalDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            gridIntervalInput.toFloatOrNull()?.takeIf { it >= 0 }?.let { viewModel.gridInterval = it }
                            showGridIntervalDialog = false
                        }) {
                            Text("확인")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showGridIntervalDialog = false }) {
                            Text("취소")
                        }
                    },
                    title = { Text("그리드 간격") },
                    text = {
                        OutlinedTextField(
                            value = gridIntervalInput,
                            onValueChange = { gridIntervalInput = it },
                            singleLine = true
                        )
                    }
                )
            }

            // Any parseable number is taken as the grid rotation in degrees, with no range limit.
            // Text that does not parse is ignored on confirm.
            if (showGridRotationDialog) {
                AlertDialog(
                    onDismissRequest = { showGridRotationDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            gridRotationInput.toFloatOrNull()?.let { viewModel.gridRotation = it }
                            showGridRotationDialog = false
                        }) {
                            Text("확인")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showGridRotationDialog = false }) {
                            Text("취소")
                        }
                    },
                    title = { Text("그리드 회전") },
                    text = {
                        OutlinedTextField(
                            value = gridRotationInput,
                            onValueChange = { gridRotationInput = it },
                            singleLine = true
                        )
                    }
                )
            }

            // Altitude display; tapping it sets or clears the reference altitude
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
                    .background(Color.White.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clickable {
                        // Tapping the readout sets the reference to the current altitude, or
                        // clears it if one is already set. Taps do nothing while there is no
                        // altitude.
                        if (finalAltitude != null) {
                            referenceAltitude = if (referenceAltitude == null) finalAltitude else null
                        }
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Null unless both the current altitude and a reference exist; it chooses the text
                // colour below.
                val differenceFromRef = finalAltitude?.let { finalAlt ->
                    referenceAltitude?.let { refAlt -> finalAlt - refAlt }
                }

                // With a reference set, the readout shows the signed difference (%+.2f gives +0.35
                // or −0.35). Without one, it shows the corrected altitude itself.
                val altDisplayString = if (finalAltitude != null) {
                    if (referenceAltitude != null) {
                        "고도: %+.2f m".format(finalAltitude - referenceAltitude!!)
                    } else {
                        "고도: %.2f m".format(finalAltitude)
                    }
                } else {
                    "고도: N/A"
                }

                Text(
                    text = altDisplayString,
                    color = when {
                        // A zero difference falls through to blue, matching the track colouring,
                        // where only positive differences are red.
                        differenceFromRef == null -> Color.Black
                        differenceFromRef > 0 -> Color.Red
                        else -> Color.Blue
                    },
                    fontSize = 32.sp
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The vertical accuracy is appended in gray when the fix reports it, and left
                // empty otherwise.
                val verticalAccuracyStr = viewModel.gpsData.verticalAccuracy?.let { "(±%.2f m)".format(it) } ?: ""
                Text(verticalAccuracyStr, fontSize = 18.sp, color = Color.Gray)
            }

            // Tapping this turns centering back on, so the next draw pass recomputes the offsets
            // and drops the user's pan.
            IconButton(
                onClick = { isCentered = true },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(16.dp)
            ) {
                Icon(Icons.Default.MyLocation, contentDescription = "현재 위치로 이동")
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Primary Scale Bar
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val referenceLineLength = 50.dp
                    // The bar keeps a fixed length of 50 dp, and its label is that length in map
                    // units at the current scale. Example: at a density of 2.75 that is 137.5 px,
                    // and at scale 20 this gives 6.875, which is shown as "6 m" because toInt
                    // truncates.
                    val meters = with(LocalDensity.current) { referenceLineLength.toPx() } / scale

                    Text("${meters.toInt()} m", color = Color.Black)
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .height(2.dp)
                            .width(referenceLineLength)
                            .background(Color.Black)
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                Row {
                    // The suggested file name is T_ followed by the local date and time and .gpx;
                    // the user can still change it in the picker.
                    IconButton(
                        onClick = {
                            val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                            val date = Date()
                            val fileName = "T_" + format.format(date) + ".gpx"
                            saveGpxLauncher.launch(fileName)
                        }
                    ) {
                        Icon(Icons.Default.Save, contentDescription = "Track 저장")
                    }
                    IconButton(
                        onClick = {
                            loadGpxLauncher.launch(arrayOf("application/gpx+xml", "*/*"))
                        }
                    ) {
                        Icon(Icons.Default.UploadFile, contentDescription = "Track 불러오기")
                    }
                    IconButton(
                        onClick = {
                            loadGeoJsonLauncher.launch(arrayOf("application/geo+json", "*/*"))
                        }
                    ) {
                        Icon(Icons.Default.GridOn, contentDescription = "기준선 불러오기")
                    }
                    // Each tap moves the reference line colour through black, gray and light gray,
                    // then back to black.
                    IconButton(onClick = {
                        referenceLineColor = when (referenceLineColor) {
                            Color.Black -> Color.Gray
                            Color.Gray -> Color.LightGray
                            else -> Color.Black
                        }
                    }) {
                        // One icon shows while the colour is black and the other for both lighter
                        // shades.
                        Icon(
                            painter = painterResource(id = if (referenceLineColor == Color.Black) R.drawable.baseline_control_camera_24 else R.drawable.baseline_center_focus_strong_24),
                            contentDescription = "Palette/Contrast Toggle"
                        )
                    }
                    IconButton(onClick = {
                        showGrid = !showGrid
                    }) {
                        Icon(Icons.Filled.Grid4x4, contentDescription = "그리드 보기 기능")
                    }
                    // This clears the track, keeping only the current fix as its first point when
                    // that fix has a latitude; otherwise the track becomes empty.
                    IconButton(onClick = {
                        viewModel.trackHistory = listOfNotNull(viewModel.gpsData.takeIf { it.latitude != null })
                    }) {
                        Icon(Icons.Filled.Delete, contentDescription = "지우기")
                    }
                }
            }
        }
    }
}
