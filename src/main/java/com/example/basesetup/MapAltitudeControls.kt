/*
 * Shows the model's current altitude range with four buttons that raise or lower it by 1 or 0.1 m,
 * and saves each new value through saveAltitudeRange. Each handler reads model.altitudeRange when
 * it is clicked, so repeated presses build on the latest stored value. Increases have no upper
 * bound, while decreases stop at 0.1.
 */
package com.example.basesetup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.example.gnss.GnssViewModel

@Composable
fun MapAltitudeControls(model: GnssViewModel) {
    // Because the lambdas are keyed on model, the same ones are reused across recompositions and
    // rebuilt only when a different model is passed in.
    val onInc1m = remember(model) { { model.saveAltitudeRange(model.altitudeRange + 1.0f) } }
    val onInc0_1m = remember(model) { { model.saveAltitudeRange(model.altitudeRange + 0.1f) } }
    // The floor keeps the range positive: at 0.5, pressing 1m↓ gives -0.5, which is raised to 0.1.
    val onDec1m = remember(model) { { model.saveAltitudeRange((model.altitudeRange - 1.0f).coerceAtLeast(0.1f)) } }
    val onDec0_1m = remember(model) { { model.saveAltitudeRange((model.altitudeRange - 0.1f).coerceAtLeast(0.1f)) } }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Formatting to one decimal hides the float drift that builds up from repeated 0.1 steps.
        Text(
            text = "현재 고도폭: %.1f m".format(model.altitudeRange),
            style = MaterialTheme.typography.titleLarge
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onInc1m,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) { Text("1m↑") }
            Button(
                onClick = onInc0_1m,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) { Text("0.1m↑") }
        }
        // This row holds the decrease buttons, and both are clamped at 0.1.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onDec1m,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) { Text("1m↓") }
            Button(
                onClick = onDec0_1m,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) { Text("0.1m↓") }
        }
    }
}
