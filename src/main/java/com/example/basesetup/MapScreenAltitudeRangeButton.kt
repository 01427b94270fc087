/*
 * Renders a close button that hides the altitude range dialog by writing false to the caller's
 * shared visibility flag.
 */
package com.example.basesetup

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MapScreenAltitudeRangeButton(showAltitudeRangeDialog: MutableState<Boolean>) {
    Button(onClick = { showAltitudeRangeDialog.value = false }) { Text("닫기") }
}
