/*
 * Shows the current GNSS altitude corrected by geoid height and antenna height, and how far it is
 * from one of four stored reference levels. The screen loads those levels and the selected one
 * from shared preferences, and the view model then holds them while it runs. Each row's callbacks
 * write a level or a selection back to both places. The difference from the selected level shows
 * either as a signed number or on AnalogMeter, whose scale width the view model stores through
 * saveAltitudeRange. LevelPointRow only lays out one row and calls back into the lambdas built
 * here.
 */
package com.example.basesetup

import android.content.Context
import android.graphics.Paint as NativePaint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.gnss.GnssViewModel
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun LevelScreen(navController: NavController, viewModel: GnssViewModel) {
    val context = LocalContext.current
    // The "app_prefs" file holds the keys "point1_level" to "point4_level" and
    // "selected_level_point". The effect below reads them and the row callbacks write them, so the
    // key strings must match in both places.
    val sharedPreferences = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    // Local UI state that chooses between the numeric difference and the analog meter. It is not
    // persisted, so each new entry to the screen starts in numeric mode.
    var showAnalogMeter by remember { mutableStateOf(false) }

    // An altitude of 120.5 with geoid "25.3" and antenna "1.5" gives 93.7. An unparsable geoid or
    // antenna text counts as 0, but a null GPS altitude makes the whole result null.
    val finalAltitude = viewModel.gpsData.altitude?.minus(viewModel.geoidHeight.toDoubleOrNull() ?: 0.0)
        ?.minus(viewModel.antennaHeight.toDoubleOrNull() ?: 0.0)

    // Only "p1" to "p4" select a level. Any other value, or an empty or unparsable stored level,
    // gives null.
    val pointHeight = when (viewModel.selectedLevelPoint) {
        "p1" -> viewModel.point1Level.toDoubleOrNull()
        "p2" -> viewModel.point2Level.toDoubleOrNull()
        "p3" -> viewModel.point3Level.toDoubleOrNull()
        "p4" -> viewModel.point4Level.toDoubleOrNull()
        else -> null
    }

    // Non-null only when both values exist. For example, 93.70 − 94.00 = −0.30 means the antenna
    // point is below the reference.
    val difference = finalAltitude?.let { fa -> pointHeight?.let { ph -> fa - ph } }

    // Runs once when the screen enters composition and overwrites whatever levels and selection
    // the view model held with the stored ones. A missing key yields "" (no level) or "p1".
    LaunchedEffect(Unit) {
        viewModel.point1Level = sharedPreferences.getString("point1_level", "") ?: ""
        viewModel.point2Level = sharedPreferences.getString("point2_level", "") ?: ""
        viewModel.point3Level = sharedPreferences.getString("point3_level", "") ?: ""
        viewModel.point4Level = sharedPreferences.getString("point4_level", "") ?: ""
        viewModel.selectedLevelPoint = sharedPreferences.getString("selected_level_point", "p1") ?: "p1"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceAround
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Spacer(modifier = Modifier.height(16.dp))
            Text("현재 고도", style = MaterialTheme.typography.headlineMedium)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This display-only text is formatted in the default locale, unlike the stored
                // value below.
                Text(
                    text = finalAltitude?.let { String.format("%.2f", it) } ?: "N/A",
                    style = MaterialTheme.typography.displaySmall
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = viewModel.gpsData.verticalAccuracy?.let { "(±${String.format("%.2f", it)}m)" } ?: "",
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the value area toggles the display mode. weight(1f) lets it take the
                // row's width left over beside the range controls.
                Box(
                    modifier = Modifier.clickable { showAnalogMeter = !showAnalogMeter }.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    if (showAnalogMeter) {
                        // altitudeRange is a Float in the view model and is widened here, because
                        // the meter scales in Double.
                        AnalogMeter(difference, viewModel.altitudeRange.toDouble())
                    } else {
                        // Positive (above reference) is red, negative is blue, and zero or unknown
                        // uses the theme's onSurface color.
                        Text(
                            text = difference?.let { String.format("%+.2f", it) } ?: "-",
                            style = MaterialTheme.typography.displayLarge,
                            color = if (difference == null) MaterialTheme.colorScheme.onSurface else if (difference > 0) Color.Red else if (difference < 0) Color.Blue else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }

                // The range controls exist only in meter mode, because the range affects only the
                // needle scale.
                if (showAnalogMeter) {
                    Spacer(modifier = Modifier.width(16.dp))
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text("고도폭: ${String.format("%.1f", viewModel.altitudeRange)}", style = MaterialTheme.typography.bodyLarge)
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            Button(onClick = { viewModel.saveAltitudeRange(viewModel.altitudeRange + 1) }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Icon(Icons.Default.ArrowDropUp, "Increase by 1") }
                            Spacer(modifier = Modifier.width(8.dp))
                            Button(onClick = { viewModel.saveAltitudeRange(viewModel.altitudeRange + 0.1f) }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Icon(Icons.Default.ArrowDropUp, "Increase by 0.1") }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            // Decreases are clamped at 0.1, so the meter's divisor stays positive
                            // when changed through these buttons. Increases have no upper bound.
                            Button(onClick = { viewModel.saveAltitudeRange((viewModel.altitudeRange - 1).coerceAtLeast(0.1f)) }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Icon(Icons.Default.ArrowDropDown, "Decrease by 1") }
                            Spacer(modifier = Modifier.width(8.dp))
                            Button(onClick = { viewModel.saveAltitudeRange((viewModel.altitudeRange - 0.1f).coerceAtLeast(0.1f)) }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Icon(Icons.Default.ArrowDropDown, "Decrease by 0.1") }
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Builds one row per reference point. i chooses both the view-model field and the
            // preference key "point${i}_level".
            for (i in 1..4) {
                val storedValue = when (i) {
                    1 -> viewModel.point1Level
                    2 -> viewModel.point2Level
                    3 -> viewModel.point3Level
                    else -> viewModel.point4Level
                }
                // onRecord stores the current corrected altitude only when it is known, and
                // otherwise does nothing. onApply makes this point the reference for the
                // difference and persists the choice.
                LevelPointRow(
                    pointName = "지점$i",
                    storedValue = storedValue,
                    onRecord = {
                        finalAltitude?.let {
                            val altString = String.format(Locale.US, "%.2f", it)
                            when (i) {
                                1 -> viewModel.point1Level = altString
                                2 -> viewModel.point2Level = altString
                                3 -> viewModel.point3Level = altString
                                4 -> viewModel.point4Level = altString
                            }
                            // apply() writes asynchronously. The view model already holds the new
                            // value, so the UI does not wait on it.
                            sharedPreferences.edit().putString("point${i}_level", altString).apply()
                        }
                    },
                    onApply = {
                        viewModel.selectedLevelPoint = "p$i"
                        sharedPreferences.edit().putString("selected_level_point", "p$i").apply()
                    }
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Pushes the "map" route, and the back button below pops this screen.
            Button(onClick = { navController.navigate("map") }) {
                Text("수신기 지도")
            }
            Spacer(modifier = Modifier.width(8.dp))
            Button(onClick = { navController.popBackStack() }) {
                Text("돌아가기")
            }
        }
    }
}

/**
 * Draws a half-dial in which a ±altitudeRange difference maps to ±90° of needle travel. The canvas
 * is rotated −90°, so all angles below are in the rotated frame.
 */
@Composable
fun AnalogMeter(levelDifference: Double?, altitudeRange: Double) {
    Canvas(modifier = Modifier.size(200.dp).rotate(-90f)) {
        // With a difference of −0.30 and a range of 1.0, angle = −27°. Values beyond the range are
        // pinned at ±90°, and a null difference centers the needle at 0°.
        val angle = (levelDifference?.let { (it / altitudeRange * 90).coerceIn(-90.0, 90.0) } ?: 0.0)
        // Offsetting by −90 puts zero at 270°, the seam between the blue (180–270) and red
        // (270–360) arcs. −27 gives −117°, which lies inside the blue arc.
        val needleRotation = angle - 90

        // Negative side (blue)
        drawArc(
            color = Color.Blue,
            startAngle = 180f,
            sweepAngle = 90f,
            useCenter = false,
            style = Stroke(width = 20f, cap = StrokeCap.Round)
        )

        // Positive side (red)
        drawArc(
            color = Color.Red,
            startAngle = 270f,
            sweepAngle = 90f,
            useCenter = false,
            style = Stroke(width = 20f, cap = StrokeCap.Round)
        )

        // Draw text, turned back upright against the canvas rotation
        val text = levelDifference?.let { String.format("%+.2f", it) } ?: "-"
        // A framework paint is needed because the text is drawn through the native canvas. The
        // text is centered horizontally on the x coordinate given.
        val textPaint = Paint().asFrameworkPaint().apply {
            isAntiAlias = true
            textSize = 40.sp.toPx()
            textAlign = NativePaint.Align.CENTER
            color = android.graphics.Color.BLACK
        }
        // save/restore limits the counter-rotation to the text, so the needle drawn afterwards
        // stays in the meter's rotated frame.
        drawContext.canvas.nativeCanvas.save()
        // Rotating +90° about the center cancels the −90° canvas rotation, so the number reads
        // upright.
        drawContext.canvas.nativeCanvas.rotate(90f, center.x, center.y)
        // Shifting the baseline down by 15sp places the 40sp text roughly centered on the dial's
        // middle.
        drawContext.canvas.nativeCanvas.drawText(text, center.x, center.y + 15.sp.toPx(), textPaint)
        drawContext.canvas.nativeCanvas.restore()

        // Needle (Black)
        val center = Offset(size.width / 2, size.height / 2)
        // A half of the smaller side keeps the needle tip within the square canvas.
        val needleLength = size.minDimension / 2
        val needleEnd = Offset(
            (center.x + needleLength * cos(Math.toRadians(needleRotation))).toFloat(),
            (center.y + needleLength * sin(Math.toRadians(needleRotation))).toFloat()
        )
        drawLine(
            color = Color.Black,
            start = center,
            end = needleEnd,
            strokeWidth = 10f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * One labelled reference-point row whose two buttons simply call back. The caller builds all
 * recording and persistence.
 */
@Composable
fun LevelPointRow(
    pointName: String,
    storedValue: String,
    onRecord: () -> Unit,
    onApply: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty stored value means the level has not been recorded yet, and it shows as "-".
        Text("$pointName: ${storedValue.ifEmpty { "-" }}", style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.Top) {
            Button(onClick = onRecord) {
                Text("기록")
            }
            Spacer(modifier = Modifier.width(8.dp))
            Button(onClick = onApply) {
                Text("적용")
            }
        }
    }
}
