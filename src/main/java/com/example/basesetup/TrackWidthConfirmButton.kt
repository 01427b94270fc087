/*
 * Applies the text typed into a track-width dialog. It parses the text as a float, clamps it to
 * between 1 and 10, saves it, and then closes the dialog whether or not parsing succeeded.
 */
package com.example.basesetup

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.gnss.GnssViewModel

@Composable
fun TrackWidthConfirmButton(
    model: GnssViewModel,
    trackWidthInput: MutableState<String>,
    showTrackWidthDialog: MutableState<Boolean>
) {
    val onConfirm = remember(model) { {
        val newWidth = trackWidthInput.value.toFloatOrNull()
        if (newWidth != null) {
            // For example, 12.5 is saved as 10.0 and 0.5 is saved as 1.0.
            model.saveTrackWidth(newWidth.coerceIn(1.0f, 10.0f))
        }
        showTrackWidthDialog.value = false
    } }
    Button(onClick = onConfirm) { Text("Apply") }
}
