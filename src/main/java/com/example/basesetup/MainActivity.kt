package com.example.basesetup

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.gnss.BluetoothService
import com.example.gnss.CoordinateConverter
import com.example.gnss.GnssViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun MainScreen(navController: NavController, viewModel: GnssViewModel) {
    val context = LocalContext.current
    // A safe cast. If the context is not a ComponentActivity, the exit dialog stops the service
    // and NTRIP but skips finish().
    val activity = context as? ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    var showExitDialog by remember { mutableStateOf(false) }

    // These are the GGA fix-quality codes. Any other value, including 0 and 3, is shown as "No
    // Fix".
    val rtkStatus = when (viewModel.gpsData.fixQuality) {
        1 -> "SPS"
        2 -> "DGPS"
        4 -> "RTK Fix"
        5 -> "RTK Float"
        else -> "No Fix"
    }

    val selectedCoordSystem = viewModel.selectedCoordinateSystem
    // This one check picks both the number format and the labels. It must match the exact code
    // string.
    val isWgs84Selected = selectedCoordSystem == "EPSG:4326"

    // Assumes longitude is set whenever latitude is. A null longitude with a non-null latitude
    // throws here. A null latitude shows "N/A" for both values.
    val (displayLatitude, displayLongitude) = viewModel.gpsData.latitude?.let { latitude ->
        val (transformedX, transformedY) =
            CoordinateConverter.transform(latitude, viewModel.gpsData.longitude!!, selectedCoordSystem)
        // Geographic degrees get 8 decimals, about a millimetre on the ground. Projected metre
        // values get 3 decimals, also a millimetre.
        if (isWgs84Selected) {
            String.format("%.8f", transformedX) to
                    String.format("%.8f", transformedY)
        } else {
            String.format("%.3f", transformedX) to
                    String.format("%.3f", transformedY)
        }
    } ?: ("N/A" to "N/A")

    // Subtracts the geoid height and the antenna height from the reported altitude. Blank or
    // unparsable fields count as 0.0. For example, 50.0 - 25.3 - 1.8 gives 22.9.
    val finalAltitude = viewModel.gpsData.altitude?.let { altitude ->
        val geoid = viewModel.geoidHeight.toDoubleOrNull() ?: 0.0
        val antenna = viewModel.antennaHeight.toDoubleOrNull() ?: 0.0
        altitude - geoid - antenna
    }

    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                Button(onClick = {
                    context.stopService(Intent(context, BluetoothService::class.java))
                    viewModel.stopNtripConnection()

                    coroutineScope.launch(Dispatchers.IO) {
                        // Closing the mount point runs on the IO dispatcher so its network work
                        // does not block the UI thread during the exit click.
                        viewModel.tryCloseMountPointAndClearFlags()
                    }

                    activity?.finish() // 액티비티를 완전히 종료합니다.

                    showExitDialog = false
                }) { Text("예") }
            },
            dismissButton = {
                Button(onClick = { showExitDialog = false }) { Text("아니오") }
            },
            title = { Text("앱 종료") },
            text = { Text("정말로 프로그램을 종료하시겠습니까?") }
        )
    }

    // 뒤로 가기 시 종료 확인 대화상자를 표시합니다.
    BackHandler(enabled = true) {

            // Back never pops this screen. It only opens the same confirmation as the exit button.
            showExitDialog = true

    }

    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            Button(onClick = { navController.navigate("settings") }) { Text("설정") }
            Button(onClick = { navController.navigate("level") }) { Text("레벨") }
            Button(onClick = { navController.navigate("map") }) { Text("지도") }
            Button(onClick = {

                    showExitDialog = true
            }) {
                Text("종료")
            }
        }

        Text(
            text = "GNSS-VENDOR.EXAMPLE (주)예시기업",
            modifier = Modifier
                .clickable {
                    uriHandler.openUri("http://www.gnss-vendor.example")
                }
                .padding(4.dp),
            style = MaterialTheme.typography.bodySmall
        )

        // Only this inner column scrolls. The button row and the link above it stay fixed at the
        // top.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()), // 스크롤 가능
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "좌표계: ${selectedCoordSystem}"
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The first converted component is labelled X for projected systems and latitude for
            // EPSG:4326. The second is labelled Y or longitude the same way.
            Text(
                text = if (isWgs84Selected) "위도: $displayLatitude" else "X(m): $displayLatitude",
                modifier = Modifier.weight(1f))
            Text(
                text = if (isWgs84Selected) "경도: $displayLongitude" else "Y(m): $displayLongitude",
                modifier = Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The live altitude uses 3 decimals, matching the metre formatting used for accuracy
            // values.
            val altitudeText = finalAltitude?.let { String.format("%.3f", it) } ?: "N/A"
            Text(
                text = "고도: $altitudeText m",
                modifier = Modifier.weight(1f))
            Text(
                text = "RTK 상태: $rtkStatus",
                modifier = Modifier.weight(1f)
            )
        }
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val horizontalAccuracyText = viewModel.gpsData.horizontalAccuracy?.let { "%.3f".format(it) } ?: "N/A"
            Text(
                text = "수평 정확도: $horizontalAccuracyText m",
                modifier = Modifier.weight(1f))
            val verticalAccuracyText = viewModel.gpsData.verticalAccuracy?.let { "%.3f".format(it) } ?: "N/A"
            Text(
                text = "수직 정확도: $verticalAccuracyText m",
                modifier = Modifier.weight(1f))
        }

        Spacer(modifier = Modifier.height(8.dp))
        // 원시적인 NMEA 데이터 수신 현황

        Column(
            modifier =
                Modifier
                    .height(250.dp)
                    .fillMaxWidth()
                    .clickable { navController.navigate("nmea") },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("NMEA-0183 데이터 (블루투스)", style = MaterialTheme.typography.titleMedium)
            // Both displays take weight 1f, so they split the fixed 250dp column equally.
            DataDisplay(
                data = viewModel.bluetoothReceivedData,
                emptyMessage = "블루투스 NMEA 데이터가 여기에 표시됩니다.",
                modifier = Modifier.weight(1f) // ★★★ 세로 weight 조정
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text("RTCM & GGA 데이터 (NTRIP)", style = MaterialTheme.typography.titleMedium)
            DataDisplay(
                data = viewModel.rtcmData,
                emptyMessage = "NTRIP RTCM 및 GGA 데이터가 여기에 표시됩니다.",
                modifier = Modifier.weight(1f) // ★★★ 세로 weight 조정
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Disabled until a position exists. Each tap assigns a new list with the current fix
        // appended, so entries accumulate in tap order.
        Button(
            onClick = { viewModel.recordedCoordinates = viewModel.recordedCoordinates + viewModel.gpsData },
            enabled = viewModel.gpsData.latitude != null
        ) { Text("좌표 기록") }

        Spacer(modifier = Modifier.height(4.dp))
        Text("기록된 좌표", style = MaterialTheme.typography.titleMedium)
        DataDisplay(
            data = viewModel.recordedCoordinates.mapIndexed { idx, gpsData ->

                val transformed = gpsData.latitude?.let {
                    // Records are converted with the currently selected system at display time, so
                    // changing the system reformats every stored entry.
                    CoordinateConverter.transform(it, gpsData.longitude!!, selectedCoordSystem)
                } ?: Pair(null, null)

                val latFormatted = transformed.first?.let {
                    if (isWgs84Selected) "%.8f".format(it) else "%.3f".format(it)
                } ?: "N/A"

                val lonFormatted = transformed.second?.let {
                    if (isWgs84Selected) "%.8f".format(it) else "%.3f".format(it)
                } ?: "N/A"

                // Recorded entries show their stored altitude as is, without the geoid or antenna
                // correction that the live altitude gets.
                val altFormatted = gpsData.altitude?.let { "%.3f".format(it) } ?: "N/A"

                val label1 = if (isWgs84Selected) "Lat" else "X"
                val label2 = if (isWgs84Selected) "Lon" else "Y"

                "기록 ${idx + 1}: $label1=$latFormatted, $label2=$lonFormatted, Alt=$altFormatted"
             },
            emptyMessage = "기록된 좌표가 없습니다.",
            modifier = Modifier.height(100.dp).fillMaxWidth()
        )
        }
    }
}
