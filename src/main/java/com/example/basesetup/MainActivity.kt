/*
 * Runs a Compose GNSS receiver app in which one activity builds a navigation graph, and every
 * screen in it shares a single activity-scoped GnssViewModel, so position, connection and setting
 * state outlives moving between screens. The main screen reads gpsData from that view model,
 * converts coordinates to the selected system, reduces altitude by the geoid and antenna heights,
 * and lists raw Bluetooth and NTRIP traffic together with recorded points. The settings screen
 * drives the connection flow: pick a paired device, start BluetoothService, connect on an IO
 * coroutine, then start output, and separately start or stop NTRIP. The map screens ask for one
 * location update, draw a static raster map centred on it, and overlay the coordinates and a
 * compass turned by the receiver's track.
 */
package com.example.basesetup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.AbsoluteCutCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import coil.compose.rememberImagePainter
import com.example.gnss.BluetoothService
import com.example.gnss.CoordinateConverter
import com.example.gnss.GnssViewModel
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Single activity that owns the GnssViewModel and hosts every screen through one NavHost.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for Bluetooth connect and fine location together with request code 0 on every
        // creation, and the result is not handled here, so screens check the permission again
        // themselves before using paired devices.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION), 0)
        // Scoped to the activity, so each destination below gets the same instance and a value set
        // on the settings screen is what the main and map screens read.
        val viewModel: GnssViewModel by viewModels()
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                // The routes are plain strings, and navigate calls elsewhere must match them
                // exactly; "main" is the first screen.
                NavHost(navController = navController, startDestination = "main") {
                    composable("main") { MainScreen(navController, viewModel) }
                    composable("settings") { SettingsScreen(navController, viewModel) }
                    composable("level") { LevelScreen(navController, viewModel) }
                    composable("map") { MapScreen(navController, viewModel) }
                    composable("nmea") { NmeaScreen(navController, viewModel) }
                    composable("staticmap") { StaticMapScreen(navController, viewModel) }
                }
            }
        }
    }
}

/**
 * Dashboard showing the live fix, derived altitude, raw data streams and recorded points, plus
 * navigation buttons and the exit flow.
 */
@Composable
fun MainScreen(navController: NavController, viewModel: GnssViewModel) {
    val context = LocalContext.current
    // Null when the context is not a ComponentActivity, in which case the exit dialog still stops
    // the services but cannot finish the activity.
    val activity = context as? ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Shared by the back handler and the exit button, so both paths end in the same confirmation
    // dialog.
    var showExitDialog by remember { mutableStateOf(false) }

    // Maps the GGA fix quality code to a label. For example, 4 gives "RTK Fix" and 5 gives "RTK
    // Float", while 0, 3, 6 or any other value falls to "No Fix".
    val rtkStatus = when (viewModel.gpsData.fixQuality) {
        1 -> "SPS"
        2 -> "DGPS"
        4 -> "RTK Fix"
        5 -> "RTK Float"
        else -> "No Fix"
    }

    val selectedCoordSystem = viewModel.selectedCoordinateSystem
    // Only the EPSG:4326 code counts as geographic degrees, and any other system is treated as
    // projected metres, which drives both the precision and the axis labels below.
    val isWgs84Selected = selectedCoordSystem == "EPSG:4326"

    // Longitude is force-unwrapped whenever latitude is present, so gpsData is expected to set
    // both together; with no latitude, both fields read "N/A".
    val (displayLatitude, displayLongitude) = viewModel.gpsData.latitude?.let { latitude ->
        val (transformedX, transformedY) =
            CoordinateConverter.transform(latitude, viewModel.gpsData.longitude!!, selectedCoordSystem)
        // Geographic degrees keep 8 decimals, roughly millimetre scale on the ground.
        if (isWgs84Selected) {
            String.format("%.8f", transformedX) to
                    String.format("%.8f", transformedY)
        } else {
            // Projected values are in metres, so 3 decimals means millimetres.
            String.format("%.3f", transformedX) to
                    String.format("%.3f", transformedY)
        }
    } ?: ("N/A" to "N/A")

    // Converts ellipsoidal height to height above ground marker as altitude minus geoid height
    // minus antenna height. Blank or non-numeric fields count as 0.0, so for 45.200 with geoid
    // "23.100" and antenna "" the result is 22.100.
    val finalAltitude = viewModel.gpsData.altitude?.let { altitude ->
        val geoid = viewModel.geoidHeight.toDoubleOrNull() ?: 0.0
        val antenna = viewModel.antennaHeight.toDoubleOrNull() ?: 0.0
        altitude - geoid - antenna
    }

    // The confirm button tears down the connections before finishing the activity, and dismissing
    // the dialog or pressing No only hides it.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                Button(onClick = {
                    context.stopService(Intent(context, BluetoothService::class.java))
                    viewModel.stopNtripConnection()

                    coroutineScope.launch(Dispatchers.IO) {
                        // Runs on the IO dispatcher because closing the mount point may block on
                        // network work, which keeps it off the main thread while finish is called.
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

            // Back is always intercepted here, so back from the main screen never pops the graph
            // or leaves the activity without the dialog.
            showExitDialog = true

    }

    // The outer column holds the fixed header (buttons and vendor link), and only the inner column
    // below scrolls.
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
            // Each button pushes a new destination onto the back stack; returning uses that
            // screen's own back or pop.
            Button(onClick = { navController.navigate("settings") }) { Text("설정") }
            Button(onClick = { navController.navigate("level") }) { Text("레벨") }
            Button(onClick = { navController.navigate("map") }) { Text("지도") }
            // Opens the same confirmation as the back button rather than closing directly.
            Button(onClick = {

                    showExitDialog = true
            }) {
                Text("종료")
            }
        }

        // Tapping the vendor text opens the vendor site in the platform's URI handler.
        Text(
            text = "GNSS-VENDOR.EXAMPLE (주)예시기업",
            modifier = Modifier
                .clickable {
                    uriHandler.openUri("http://www.gnss-vendor.example")
                }
                .padding(4.dp),
            style = MaterialTheme.typography.bodySmall
        )

        // The scrollable part holds the position readout, the raw data streams and the recorded
        // points.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()), // 스크롤 가능
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "좌표계: ${selectedCoordSystem}"
        )

        // Both halves take weight 1, so the two values always split the row evenly regardless of
        // text length.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With a projected system the first transformed value is shown as X in metres,
            // otherwise as latitude.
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
            // Shows the geoid- and antenna-corrected height computed above, not the raw
            // ellipsoidal altitude.
            val altitudeText = finalAltitude?.let { String.format("%.3f", it) } ?: "N/A"
            Text(
                text = "고도: $altitudeText m",
                modifier = Modifier.weight(1f))
            // Fix label derived from GGA fix quality at the top of this function.
            Text(
                text = "RTK 상태: $rtkStatus",
                modifier = Modifier.weight(1f)
            )
        }
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Accuracy values from gpsData are shown to 3 decimals in metres, or "N/A" when the
            // receiver has not reported them.
            val horizontalAccuracyText = viewModel.gpsData.horizontalAccuracy?.let { "%.3f".format(it) } ?: "N/A"
            Text(
                text = "수평 정확도: $horizontalAccuracyText m",
                modifier = Modifier.weight(1f))
            val verticalAccuracyText = viewModel.gpsData.verticalAccuracy?.let { "%.3f".format(it) } ?: "N/A"
            Text(
                text = "수직 정확도: $verticalAccuracyText m",
                modifier = Modifier.weight(1f))
        }

        // The 250dp box below is split evenly between the two streams, and tapping anywhere in it
        // opens the full NMEA screen.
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
            // Shows each received Bluetooth NMEA line, or the placeholder text while the list is
            // empty.
            DataDisplay(
                data = viewModel.bluetoothReceivedData,
                emptyMessage = "블루투스 NMEA 데이터가 여기에 표시됩니다.",
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text("RTCM & GGA 데이터 (NTRIP)", style = MaterialTheme.typography.titleMedium)
            // Same layout for the traffic exchanged with the NTRIP caster, i.e. incoming RTCM and
            // outgoing GGA.
            DataDisplay(
                data = viewModel.rtcmData,
                emptyMessage = "NTRIP RTCM 및 GGA 데이터가 여기에 표시됩니다.",
                modifier = Modifier.weight(1f)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Appends a snapshot of the current gpsData by building a new list with plus, so the
        // assignment replaces the whole list instead of mutating it in place. The button is
        // disabled until a latitude exists.
        Button(
            onClick = { viewModel.recordedCoordinates = viewModel.recordedCoordinates + viewModel.gpsData },
            enabled = viewModel.gpsData.latitude != null
        ) { Text("좌표 기록") }

        Spacer(modifier = Modifier.height(4.dp))
        Text("기록된 좌표", style = MaterialTheme.typography.titleMedium)
        // Records are stored in the receiver's own form and converted at display time, so changing
        // the coordinate system re-renders every saved point in the new system.
        DataDisplay(
            data = viewModel.recordedCoordinates.mapIndexed { idx, gpsData ->

                val transformed = gpsData.latitude?.let {
                    // Same longitude-with-latitude expectation as the live display, and a record
                    // without latitude shows "N/A" for both axes.
                    CoordinateConverter.transform(it, gpsData.longitude!!, selectedCoordSystem)
                } ?: Pair(null, null)

                val latFormatted = transformed.first?.let {
                    // Precision follows the same rule as the live readout: 8 decimals for degrees,
                    // 3 for metres.
                    if (isWgs84Selected) "%.8f".format(it) else "%.3f".format(it)
                } ?: "N/A"

                val lonFormatted = transformed.second?.let {
                    if (isWgs84Selected) "%.8f".format(it) else "%.3f".format(it)
                } ?: "N/A"

                // Unlike the live readout, recorded altitude is the raw ellipsoidal value with no
                // geoid or antenna correction.
                val altFormatted = gpsData.altitude?.let { "%.3f".format(it) } ?: "N/A"

                // Labels switch between Lat/Lon and X/Y with the selected system so the list
                // matches the header.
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

/**
 * Configuration screen for the Bluetooth receiver, coordinate system, NTRIP caster, height
 * corrections, GGA rate and battery optimisation.
 */
@Composable
fun SettingsScreen(navController: NavController, viewModel: GnssViewModel) {
    // --- 함수 및 변수 선언 ---
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered so recomposition does not create a new fused location client, and it is handed to
    // the NTRIP start call.
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Holds the last GGA command text sent from this screen, shown as confirmation; it resets when
    // the screen leaves composition.
    var lastSentCommand by remember { mutableStateOf("") }
    // Read on every recomposition, so returning from the system battery dialog refreshes the
    // button label.
    val isBatteryOptimizationIgnored = powerManager.isIgnoringBatteryOptimizations(context.packageName)
    val defaultTextFieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.Black, unfocusedTextColor = Color.Black, focusedLabelColor = Color.Black, unfocusedLabelColor = Color.Black)
    // Paired devices are listed only when the view model is bound to the Bluetooth service and the
    // connect permission is granted; otherwise the list is empty and the dropdown has nothing to
    // show.
    val pairedDevices = if (viewModel.isBound() && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
        viewModel.bluetoothService?.getPairedDevices()?.toList() ?: emptyList()
    } else {
        emptyList()
    }

    // 마지막으로 선택했던 기기를 페어링 목록에서 다시 선택
    LaunchedEffect(pairedDevices) {
        // Restores the device saved under "last_bt_device_address". The effect restarts whenever
        // the paired list changes, and if the saved address is no longer paired firstOrNull yields
        // null, which clears the selection.
        if (pairedDevices.isNotEmpty()) {
            val sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val lastAddress = sp.getString("last_bt_device_address", null)
            if (lastAddress != null) {
                viewModel.setSelectedDevice(pairedDevices.firstOrNull { it.address == lastAddress })
            }
        }
    }

    // --- UI 본문 ---
    Column(modifier = Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(24.dp))

        // --- 1. Bluetooth Section ---
        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED } else { true }
        // Dropdown open state is local UI state and resets when the screen is recreated.
        val isBtExpanded = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            // Without permission the button does nothing, and its label explains why.
            OutlinedButton(onClick = { if (hasPermission) isBtExpanded.value = true }) {
                // Label priority is missing permission, then unbound service, then no paired
                // devices, then the selected device name or a prompt.
                val buttonText = when { !hasPermission -> "권한 필요"; !viewModel.isBound() -> "초기화 중..."; pairedDevices.isEmpty() -> "페어링된 기기 없음"; else -> viewModel.selectedDevice?.name ?: "기기 선택" }
                Text("블루투스 : $buttonText", color = Color.Black)
            }
            DropdownMenu(expanded = isBtExpanded.value, onDismissRequest = { isBtExpanded.value = false }) {
                // Choosing a device selects it in the view model and stores its address in
                // app_prefs so the restore effect above can pick it again next time.
                pairedDevices.forEach { device ->
                    DropdownMenuItem(text = { val name = if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) device.name else "기기 (권한 없음)"; Text(text = name, color = Color.Black) }, onClick = { viewModel.setSelectedDevice(device); isBtExpanded.value = false; val sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE); sp.edit().putString("last_bt_device_address", device.address).apply() })
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Connecting needs a selected device, a bound service and no existing connection; the
            // device name must also pass the view model's hardware check or a toast is shown
            // instead.
            Button(onClick = {
                val bluetoothDevice = viewModel.selectedDevice ?: return@Button
                if (viewModel.isHardwareAuthorized(bluetoothDevice.name)) {
                    val serviceIntent = Intent(context, BluetoothService::class.java)
                    // The service is started before connecting so it keeps running independently
                    // of this screen's binding.
                    context.startService(serviceIntent)
                    // Connection runs on the IO dispatcher because it blocks on the Bluetooth
                    // socket.
                    coroutineScope.launch(Dispatchers.IO) { viewModel.connectBluetoothDevice(bluetoothDevice) }
                } else {
                    Toast.makeText(context, "정품 하드웨어가 아닙니다. 연결할 수 없습니다.", Toast.LENGTH_LONG).show()
                }
            }, enabled = viewModel.selectedDevice != null && !viewModel.isConnected() && viewModel.isBound()) { Text("연결") }
            // Enabled only after a connection exists, this starts the data output through the view
            // model using this screen's coroutine scope.
            Button(onClick = { viewModel.startBluetoothConnection(context, coroutineScope) }, enabled = viewModel.isConnected()) { Text("출력") }
            // Despite the stop label, this only leaves the settings screen and does not
            // disconnect.
            Button(onClick = { navController.popBackStack() }) { Text("정지") }
        }
        Spacer(Modifier.height(8.dp))

        // --- 1.1 Coordinate System Section ---
        val isCoordExpanded = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { isCoordExpanded.value = true }) { Text("좌표계: ${viewModel.selectedCoordinateSystem}", color = Color.Black) }
            DropdownMenu(expanded = isCoordExpanded.value, onDismissRequest = { isCoordExpanded.value = false }) {
                // Each choice goes through saveCoordinateSystem, and the main and map screens read
                // the same selectedCoordinateSystem.
                viewModel.coordinateSystems.forEach { system -> DropdownMenuItem(text = { Text(system, color = Color.Black) }, onClick = { viewModel.saveCoordinateSystem(system); isCoordExpanded.value = false }) }
            }
        }

        Spacer(Modifier.height(8.dp))

        // --- 2. RTK Caster Section ---
        val isServerExpanded = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            val serverName = viewModel.selectedNtripServer?.name ?: "서버 선택"
            OutlinedButton(onClick = { isServerExpanded.value = true }) { Text("RTK서버: $serverName", color = Color.Black) }
            DropdownMenu(expanded = isServerExpanded.value, onDismissRequest = { isServerExpanded.value = false }) {
                // Selecting a caster entry goes through saveNtripServerSelection, which also
                // reveals the editable connection fields below.
                viewModel.ntripServers.forEach { server -> DropdownMenuItem(text = { Text(server.name, color = Color.Black) }, onClick = { viewModel.saveNtripServerSelection(server); isServerExpanded.value = false }) }
            }
        }
        Spacer(Modifier.height(4.dp))

        // Address, port, credentials and mount point are editable only once a server is chosen,
        // and each keystroke is passed straight to the matching save method.
        if (viewModel.selectedNtripServer != null) {
            OutlinedTextField(value = viewModel.ntripAddress, onValueChange = { viewModel.saveNtripAddress(it) }, modifier = Modifier.fillMaxWidth(), label = { Text("주소") }, colors = defaultTextFieldColors)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(value = viewModel.ntripPort, onValueChange = { viewModel.saveNtripPort(it) }, modifier = Modifier.weight(1f), label = { Text("포트") }, colors = defaultTextFieldColors)
                OutlinedTextField(value = viewModel.ntripUsername, onValueChange = { viewModel.saveNtripUsername(it) }, modifier = Modifier.weight(1f), label = { Text("사용자") }, colors = defaultTextFieldColors)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(value = viewModel.ntripPassword, onValueChange = { viewModel.saveNtripPassword(it) }, modifier = Modifier.weight(1f), label = { Text("비밀번호") }, colors = defaultTextFieldColors)
                OutlinedTextField(value = viewModel.ntripMountPoint, onValueChange = { viewModel.saveNtripMountPoint(it) }, modifier = Modifier.weight(1f), label = { Text("마운트포인트") }, colors = defaultTextFieldColors)
            }
            Spacer(modifier = Modifier.height(4.dp))
        }

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The NTRIP start receives the fused location client and the nav controller along with
            // the context, and is disabled while a session is already connected.
            Button(
                onClick = { viewModel.startNtripConnection(context, fusedLocationClient, navController) },
                enabled = viewModel.selectedNtripServer != null && !viewModel.isNtripConnected()
            ) { Text("연결") }

            // Stops the NTRIP session without touching the Bluetooth link.
            Button(onClick = { viewModel.stopNtripConnection() }, enabled = viewModel.isNtripConnected()) { Text("정지") }
        }

        // --- 3. Altitude Settings Section ---
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("고도값 설정", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(16.dp))
            // Asks the view model to load a geoid file.
            Button(onClick = { viewModel.loadGeoidFile() }) { Text("지오이드파일 불러오기") }
        }
        Spacer(Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Raw ellipsoidal height from the receiver, shown beside the two corrections
            // subtracted from it on the main screen.
            val ellipsoidHeightText = viewModel.gpsData.altitude?.let { String.format("타원체고: %.3f", it) } ?: "타원체고: N/A"
            Text(text = ellipsoidHeightText, modifier = Modifier.weight(1f), fontSize = 14.sp)
            OutlinedTextField(value = viewModel.geoidHeight, onValueChange = { viewModel.saveGeoidHeight(it) }, modifier = Modifier.weight(1f), label = { Text("지오이드고") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, colors = defaultTextFieldColors)
            OutlinedTextField(value = viewModel.antennaHeight, onValueChange = { viewModel.saveAntennaHeight(it) }, modifier = Modifier.weight(1f), label = { Text("안테나고") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = defaultTextFieldColors)
        }

        // --- 4. GGA Setting Section ---
        Spacer(Modifier.height(8.dp))
        // Choices are stored as strings in ggaInterval and shown as times per second.
        val ggaIntervalOptions = listOf("1", "2", "5", "10")
        val isGgaExpanded = remember { mutableStateOf(false) }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("GGA 주기:", modifier = Modifier.weight(1.5f))
            Box(modifier = Modifier.weight(2f), contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { isGgaExpanded.value = true }, modifier = Modifier.fillMaxWidth()) { Text("${viewModel.ggaInterval} 회/초") }
                DropdownMenu(expanded = isGgaExpanded.value, onDismissRequest = { isGgaExpanded.value = false }) {
                    ggaIntervalOptions.forEach { option -> DropdownMenuItem(text = { Text(option, color = Color.Black) }, onClick = { viewModel.saveGgaInterval(option); isGgaExpanded.value = false }) }
                }
            }
            // Turns the chosen rate into a period in seconds for the receiver log command. For
            // example "2" gives 1.0/2 = 0.5 and sends "gpgga com1 0.5\r\n", while an unparseable
            // value falls back to 1.0 and sends a 1.0 second period.
            Button(
                onClick = {
                    val frequency = viewModel.ggaInterval.toDoubleOrNull() ?: 1.0
                    val period = 1.0 / frequency
                    val command = "gpgga com1 $period\r\n"
                    viewModel.bluetoothService?.send(command.toByteArray())
                    lastSentCommand = command.trim()
                },
                modifier = Modifier.weight(1.5f)
            ) { Text("명령 전송")}
        }
        // Shows the sent command without its trailing CR LF.
        if (lastSentCommand.isNotEmpty()) { Text("전송된 메시지: $lastSentCommand") }

        // --- 5. Power Optimization Section ---
        Spacer(Modifier.height(8.dp))
        // Opens the system request to exempt this package from battery optimisation.
        Button(onClick = {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:${context.packageName}")
            context.startActivity(intent)
        }) {
            Text(text = if (isBatteryOptimizationIgnored) "배터리 최적화 적용됨" else "배터리 최적화 제외")
        }
    }
}


/**
 * Map destination that triggers one location request on entry and then renders the shared map
 * layout from lastKnownLocation.
 */
@Composable
fun StaticMapScreen(navController: NavController, viewModel: GnssViewModel) {
    // Keyed on Unit, so the request runs once each time this destination enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.requestSingleLocationUpdate(navController)
    }

    MapScreenContent(
        mapLocation = viewModel.lastKnownLocation,
        navController = navController,
        viewModel = viewModel
    )
}

/**
 * Fills the screen with a static raster map image centred on the given location.
 */
@Composable
private fun StaticMapBackground(mapLocation: Location?) {
    val context = LocalContext.current
    // Reads the map client id from application meta-data once; any failure, such as missing
    // meta-data, yields null, which is then inserted into the URL as text.
    val apiKey = remember { try { context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.getString("com.naver.maps.map.CLIENT_ID") } catch (e: Exception) { null } }

    // Coil의 rememberImagePainter로 정적 지도 래스터 이미지를 가져와 표시합니다.
    val painter = rememberImagePainter(
        data = mapLocation?.let { loc ->
            buildString {
                // The URL is built only for a non-null location, so with no location the painter
                // receives null data and nothing is drawn.
                append("https://maps.apigw.ntruss.com/map-static/v2/raster?")
                append("w=1080&h=1920")
                // The service expects longitude before latitude, both for the centre and for the
                // marker position below.
                append("&center=${loc.longitude},${loc.latitude}")
                // Zoom level 18 with scale 2 requests a high-detail, double-resolution image of a
                // fixed 1080x1920 size.
                append("&level=18")
                append("&scale=2") // 고해상도 화질
                append("&scaleBar=false")
                append("&markers=type:d|size:tiny|pos:${loc.longitude} ${loc.latitude}")
                append("&X-NCP-APIGW-API-KEY-ID=$apiKey")
            }
        },
        builder = { crossfade(true) }
    )

    // FillBounds stretches the fixed-size image to the screen, so on a screen with a different
    // aspect ratio the map is distorted rather than cropped.
    Image(
        painter = painter,
        contentDescription = "Background Map",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillBounds
    )
}


/**
 * Layered map view: background map, then coordinate card and compass, then the floating control
 * row in the bottom-right corner.
 */
@Composable
fun MapScreenContent(
    mapLocation: Location?,
    navController: NavController,
    viewModel: GnssViewModel
) {
    val context = LocalContext.current
    // Recomputed only when the location object changes; latitude and longitude are shown to 5
    // decimals, otherwise a waiting message is shown.
    val topText = remember(mapLocation) {
        if (mapLocation != null) {
            "Lat: %.5f, Lon: %.5f".format(mapLocation.latitude, mapLocation.longitude)
        } else {
            "\uc704\uce58 \ud655\uc778 \uc911..." // 위치 확인 중...
        }
    }

    // Children are drawn in order, so the map is at the bottom and the control row sits on top of
    // everything.
    Box(modifier = Modifier.fillMaxSize()) {

        // --- 1. 배경 지도 ---
        StaticMapBackground(mapLocation = mapLocation)

        // --- 2. UI 요소 (오른쪽 상단 좌표, 좌측 하단 나침반) ---
        Box(modifier = Modifier
            .padding(8.dp)
            .fillMaxSize()) {

            // 오른쪽 상단: 현재 좌표 표시 창
            Card(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        end = 8.dp,
                        top = 40.dp
                    ), // 상태 표시줄 아이콘 아래에 위치하도록 하는 상단 패딩
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, Color.Black)
            ) {
                // Top-right card showing the coordinates formatted above.
                Text(
                    text = topText,
                    modifier = Modifier.padding(8.dp),
                    color = Color.Black
                )
            }

            // 좌측 하단: 나침반
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp)
                    .size(120.dp)
            ) {
                // Track in degrees from rtkData, or 0 when not reported, so without a track the
                // scale stays unrotated.
                val northAzimuth = viewModel.rtkData.track?.toFloat() ?: 0f
                // The scale is turned by minus the track so its north mark points to true north
                // relative to the direction of travel; a track of 90 rotates it 90 degrees
                // counterclockwise.
                Image(
                    painter = painterResource(id = R.drawable.compass_scale),
                    contentDescription = "Compass Scale",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { rotationZ = -northAzimuth }
                )
                // Drawn on top without rotation, so this marker always points up as the direction
                // of travel.
                Image(
                    painter = painterResource(id = R.drawable.compass_motion),
                    contentDescription = "Compass Motion",
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // ==========================================================
        // 3. 우측 하단 플로팅 컨트롤 패널
        // ==========================================================
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // [A] 현위치 (청록색)
            Card(
                modifier = Modifier
                    .size(44.dp)
                    .clickable { },
                shape = AbsoluteCutCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF4DB6AC)) // 청록색
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    // Its click handler is empty, so tapping this card has no effect.
                    Icon(Icons.Default.MyLocation, contentDescription = "Locate Me", tint = Color.White, modifier = Modifier.size(22.dp))
                }
            }

            // [B] 설정 (회색)
            Card(
                modifier = Modifier
                    .size(44.dp)
                    .clickable { navController.navigate("settings") },
                shape = AbsoluteCutCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFB0BEC5)) // 회색
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    // Opens the same settings route as the main screen's settings button.
                    Icon(Icons.Default.Settings, contentDescription = "Settings", tint = Color.White, modifier = Modifier.size(22.dp))
                }
            }

            // [C] 파일 열기 (갈색)
            var isFileMenuExpanded by remember { mutableStateOf(false) }
            // The Box anchors the dropdown to the folder card so the menu opens beside it.
            Box {
                Card(
                    modifier = Modifier
                        .size(44.dp)
                        .clickable { isFileMenuExpanded = true },
                    shape = AbsoluteCutCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFA1887F)) // 갈색
                ) {
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                        Icon(Icons.Default.FolderOpen, contentDescription = "Load File", tint = Color.White, modifier = Modifier.size(22.dp))
                    }
                }
                DropdownMenu(expanded = isFileMenuExpanded, onDismissRequest = { isFileMenuExpanded = false }, modifier = Modifier.background(Color.White)) {
                    // Both file entries close the menu after navigating to their routes, which
                    // must exist in the NavHost for navigation to succeed.
                    DropdownMenuItem(text = { Text("KML 파일 열기", color = Color.Black) }, onClick = { navController.navigate("kml"); isFileMenuExpanded = false })
                    DropdownMenuItem(text = { Text("Pptsskh 파일 열기", color = Color.Black) }, onClick = { navController.navigate("cgp"); isFileMenuExpanded = false })
                }
            }

            // [D] 측량시작 (붉은색), 다른 버튼보다 크게 표시
            Card(
                modifier = Modifier
                    .size(52.dp)
                    .clickable { },
                shape = AbsoluteCutCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFE57373)) // 붉은색
            ) {
                // Larger 52dp card with a 30dp icon so the survey control stands out; its click
                // handler is empty.
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    Icon(Icons.Default.PlayArrow, contentDescription = "Start Survey", tint = Color.White, modifier = Modifier.size(30.dp))
                }
            }
        }
    }
}
