/*
 * Shows the newest GGA position sentence from the Bluetooth data held by GnssViewModel, first as
 * raw text and then split into labelled fields. NmeaScreen picks and parses the sentence,
 * NmeaSurfaceContent shows the raw line, NmeaField draws each label-value row, and
 * getFixQualityLabel turns the fix code into words. The sentence is read from the view model
 * during composition, and the back arrow leaves the screen.
 */
package com.example.basesetup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.gnss.GnssViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NmeaScreen(navController: NavController, viewModel: GnssViewModel) {

    // 최신 GPGGA만 찾기
    val lastGga = viewModel.bluetoothReceivedData.lastOrNull { it.contains("GGA") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { NmeaTitle() },
                navigationIcon = { NmeaNavigationIcon(navController) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {

            // 맨 위 원본 GPGGA 표시
            Text(
                text = "최신 GPGGA 데이터",
                style = MaterialTheme.typography.titleMedium
            )

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                NmeaSurfaceContent(lastGga)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // GGA 데이터를 항목별로 표시
            lastGga?.let { sentence ->

                val gga = sentence.split(",")

                // A complete GGA sentence splits into 15 pieces with the sentence name at index 0,
                // e.g. "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47" yields
                // exactly 15, so indices 1 to 14 below always exist inside this branch.
                if (gga.size >= 15) {

                    NmeaField("UTC Time", gga.getOrNull(1))
                    NmeaField("Latitude", "${gga.getOrNull(2)} ${gga.getOrNull(3)}")    // 위도 (N/S)
                    NmeaField("Longitude", "${gga.getOrNull(4)} ${gga.getOrNull(5)}")   // 경도 (E/W)
                    NmeaField("Fix Quality", getFixQualityLabel(gga.getOrNull(6)))            // 측위 품질 코드
                    NmeaField("Satellites", gga.getOrNull(7))                           // 신호를 수신 중인 위성 개수
                    NmeaField("HDOP", gga.getOrNull(8))                                 // 수평 정밀도보다는 위성 배치 상태의 안정성 (높을수록 위험)
                    NmeaField("Altitude (MSL)", "${gga.getOrNull(9)} ${gga.getOrNull(10)}")
                    NmeaField("Geoid Separation", "${gga.getOrNull(11)} ${gga.getOrNull(12)}")

                    // An empty field, like index 13 in the example above, shows as a blank value
                    // rather than "N/A", because only null falls back.
                    NmeaField("Age of DGPS Data", gga.getOrNull(13))                   // 데이터가 만들어진 이후 경과된 시간 (Latency 판단)
                    // The last field also holds the checksum after "*"; in the example "*47"
                    // leaves an empty string as the station ID.
                    NmeaField("Ref Station ID", gga.getOrNull(14)?.split("*")?.get(0))  // 기준국 식별자

                } else {
                    // Shown when the matched entry has fewer than 15 comma-separated pieces.
                    Text("불완전한 GGA 데이터입니다.")
                }

            } ?: Text("GPGGA 데이터를 기다리는 중...")
        }
    }
}

@Composable
fun NmeaTitle() {
    Text("NMEA 데이터")
}

@Composable
fun NmeaNavigationIcon(navController: NavController) {
    // popBackStack returns to the previous destination on the navigation back stack.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로")
    }
}

/**
 * The newest GGA sentence as received, or a waiting text before the first one.
 */
@Composable
fun NmeaSurfaceContent(lastGga: String?) {
    Text(
        text = lastGga ?: "수신된 GGA 문장이 없습니다.",
        modifier = Modifier.padding(8.dp),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Lays out one field per row, with the label at the left and the value pushed to the right edge by
 * SpaceBetween; a null value reads "N/A", and a thin divider follows every row.
 */
@Composable
fun NmeaField(label: String, value: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary
        )
        Text(
            text = value ?: "N/A",
            style = MaterialTheme.typography.bodyLarge
        )
    }
    HorizontalDivider(thickness = 0.5.dp)
}

/**
 * Matches exact strings only, so a padded code such as "01" or a null input falls to the else
 * branch, which echoes the raw value, e.g. "Unknown (null)".
 */
fun getFixQualityLabel(quality: String?): String {
    return when (quality) {
        "0" -> "Invalid"
        "1" -> "GPS Fix (SPS)"
        "2" -> "DGPS Fix"
        "3" -> "PPS Fix"
        "4" -> "Real Time Kinematic (Fix)"
        "5" -> "Float RTK"
        "6" -> "Estimated"
        "7" -> "Manual Input Mode"
        "8" -> "Simulation Mode"
        else -> "Unknown ($quality)"

    }
}
