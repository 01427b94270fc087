/*
 * Shows a step-by-step panel for capturing two GNSS fixes as points A and B and then saving them
 * as an AB line. Which step shows depends only on which of the caller-owned states pointA and
 * pointB is still null. The save step hands a suggested file name to the launcher passed in;
 * writing the file is left to the launcher's owner. The reset button clears both points and the
 * isSettingABLine flag together.
 */
package com.example.basesetup

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.gnss.GnssViewModel
import com.example.gnss.GpsData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun ColumnScope.MapScreenABLineContent(viewModel: GnssViewModel, saveABLineLauncher: ManagedActivityResultLauncher<String, Uri?>, pointA: MutableState<GpsData?>, pointB: MutableState<GpsData?>, isSettingABLine: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Branch order matters: B is only offered once A exists, so the final branch can assume
        // both points are set.
        if (pointA.value == null) {
            Text("A 지점을 설정하세요", style = MaterialTheme.typography.titleLarge)
            Button(onClick = {
                pointA.value = viewModel.gpsData
            }) {
                Text("현재 위치를 A 지점으로 설정")
            }
        } else if (pointB.value == null) {
            Text("B 지점을 설정하세요", style = MaterialTheme.typography.titleLarge)
            // Six decimal places is about 0.1 m of latitude, so 37.1234567 shows as 37.123457.
            Text("A: ${"%.6f".format(pointA.value?.latitude)}, ${"%.6f".format(pointA.value?.longitude)}")
            Button(onClick = {
                pointB.value = viewModel.gpsData
            }) {
                Text("현재 위치를 B 지점으로 설정")
            }
        } else {
            Text("A, B 지점이 설정되었습니다.", style = MaterialTheme.typography.titleLarge)
            Text("A: ${"%.6f".format(pointA.value?.latitude)}, ${"%.6f".format(pointA.value?.longitude)}")
            Text("B: ${"%.6f".format(pointB.value?.latitude)}, ${"%.6f".format(pointB.value?.longitude)}")
            Button(onClick = {
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                val fileName = "AB_${timeStamp}.json"
                saveABLineLauncher.launch(fileName)
            }) {
                Text("AB라인을 파일로 저장")
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Clearing both points here makes the next session start again at step A.
        Button(
            onClick = {
                isSettingABLine.value = false
                pointA.value = null
                pointB.value = null
            },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
        ) {
            Text("AB라인 설정/초기화")
        }
    }
}
