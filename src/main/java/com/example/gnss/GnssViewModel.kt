/*
 * Keeps app state as Compose state so screens recompose on every change, and restores and writes
 * settings through one SharedPreferences file. Binding to BluetoothService starts in init. The
 * binder arrives in serviceConnection, which publishes the service both as Compose state and
 * through serviceFlow, whose values go to ServiceCollector. parseNmea turns NMEA sentences into
 * GpsData copies, one sentence at a time. The NTRIP job keeps its child coroutines alive until it
 * is cancelled. GPX, AB-line and GeoJSON work runs on the IO dispatcher, and results are applied
 * back on the main thread.
 */
package com.example.gnss

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.IBinder
import android.util.Log
import android.util.Xml
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.app.ActivityCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Course over ground from the receiver's RMC or VTG sentences, in degrees from north.
 */
data class RtkData(val track: Double? = null)

/**
 * The state every screen reads: the receiver's position, the NTRIP link, the heights and the map.
 * Settings are kept in the "app_prefs" preferences and restored here.
 */
class GnssViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every persisted setting is read back from this file in the property initialisers below, so
     * saved values return when the view model is created.
     */
    private val prefs = application.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    private fun persist(key: String, value: String) = prefs.edit().putString(key, value).apply()

    // --- Position and logs ---
    var gpsData by mutableStateOf(GpsData())
    var rtkData by mutableStateOf(RtkData())
    var recordedCoordinates by mutableStateOf<List<GpsData>>(emptyList())
    var bluetoothReceivedData by mutableStateOf<List<String>>(emptyList())
    var rtcmData by mutableStateOf<List<String>>(emptyList())
    var location by mutableStateOf<Location?>(null)
    /**
     * requestSingleLocationUpdate replaces location only with a non-null fix, so a failed lookup
     * keeps the previous value.
     */
    val lastKnownLocation: Location? get() = location

    // --- Coordinate systems ---
    val coordinateSystems = listOf("EPSG:4326", "EPSG:5185", "EPSG:5186", "EPSG:5187", "EPSG:5188", "EPSG:5179")
    /**
     * Falls back to EPSG:5186 when nothing is saved; the saved value is not checked against
     * coordinateSystems.
     */
    var selectedCoordinateSystem by mutableStateOf(prefs.getString("coordinate_system", "EPSG:5186") ?: "EPSG:5186")
        private set

    fun saveCoordinateSystem(system: String) {
        selectedCoordinateSystem = system
        persist("coordinate_system", system)
    }

    // --- Heights ---
    @Volatile
    var geoidModel: GgfGeoid? = null
    var geoidHeight by mutableStateOf(prefs.getString("geoid_height", "") ?: "")
        private set
    var antennaHeight by mutableStateOf(prefs.getString("antenna_height", "") ?: "")
        private set

    fun saveGeoidHeight(value: String) {
        geoidHeight = value
        persist("geoid_height", value)
    }

    fun saveAntennaHeight(value: String) {
        antennaHeight = value
        persist("antenna_height", value)
    }

    /**
     * Errors are only logged, and the caller gets no result; the action runs off the main thread.
     */
    fun loadGeoidFile() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                LoadGeoidFileAction(this@GnssViewModel)()
            } catch (e: Exception) {
                Log.e(TAG, "Geoid file could not be loaded", e)
            }
        }
    }

    // --- Level screen ---
    var point1Level by mutableStateOf("")
    var point2Level by mutableStateOf("")
    var point3Level by mutableStateOf("")
    var point4Level by mutableStateOf("")
    var selectedLevelPoint by mutableStateOf("p1")
    var altitudeRange by mutableStateOf(prefs.getFloat("altitude_range", 0.5f))
        private set

    fun saveAltitudeRange(range: Float) {
        altitudeRange = range
        prefs.edit().putFloat("altitude_range", range).apply()
    }

    // --- Map ---
    var trackHistory by mutableStateOf<List<GpsData>>(emptyList())
    var abLine by mutableStateOf<List<GpsData>>(emptyList())
    /**
     * Each inner list is one line or polygon outline made of TmCoordinate points;
     * loadReferenceLineFromGeoJson builds such lists in EPSG:5186 metres.
     */
    var referenceLinesTm by mutableStateOf<List<List<TmCoordinate>>>(emptyList())
    var referencePolygonsTm by mutableStateOf<List<List<TmCoordinate>>>(emptyList())
    var trackWidth by mutableStateOf(prefs.getFloat("track_width", 1f))
    var gridInterval by mutableStateOf(5f)
    var gridRotation by mutableStateOf(0f)
    var isTrimMode by mutableStateOf(false)
        private set

    /** Bumped by centerOnVehicle; MapScreen re-centres on each change. */
    var centerRequests by mutableIntStateOf(0)
        private set

    /** The saved track files the load dialog lists; null while the dialog is closed. */
    var savedTrackFiles by mutableStateOf<List<File>?>(null)

    fun saveTrackWidth(width: Float) {
        trackWidth = width
        prefs.edit().putFloat("track_width", width).apply()
    }

    fun toggleTrimMode() {
        isTrimMode = !isTrimMode
    }

    fun centerOnVehicle() {
        // A counter instead of a flag makes every call a distinct change, even when two calls come
        // before the screen reacts; Int overflow still changes the value.
        centerRequests++
    }

    /**
     * Turns the grid so that its lines run along the AB line, measured in EPSG:5186.
     */
    fun calculateAndSetGridRotation() {
        // Only the first two points are used; both need latitude and longitude, or the !! below
        // throws.
        if (abLine.size < 2) return
        val (ax, ay) = CoordinateConverter.transform(abLine[0].latitude!!, abLine[0].longitude!!, "EPSG:5186")
        val (bx, by) = CoordinateConverter.transform(abLine[1].latitude!!, abLine[1].longitude!!, "EPSG:5186")
        // The angle runs counterclockwise from the easting axis: B 10 m east and 10 m north of A
        // gives atan2(10, 10) = 45 degrees.
        gridRotation = Math.toDegrees(atan2(by - ay, bx - ax)).toFloat()
    }

    // --- Receiver (Bluetooth) ---
    private val serviceFlow = MutableStateFlow<BluetoothService?>(null)
    /**
     * Set on binding and cleared on disconnect by serviceConnection, and null before that; every
     * service call below is skipped while it is null.
     */
    var bluetoothService by mutableStateOf<BluetoothService?>(null)
        private set
    var dataCollectionJob: Job? = null
    private val selectedDeviceState = mutableStateOf<BluetoothDevice?>(null)
    val selectedDevice: BluetoothDevice? get() = selectedDeviceState.value
    /**
     * True only after a successful connect through connectBluetoothDevice; cleared when the
     * service connection is lost.
     */
    private var connected by mutableStateOf(false)
    var ggaInterval by mutableStateOf(prefs.getString("gga_interval", "1") ?: "1")
        private set

    // The project holds no list of genuine receivers, so this check admits no device.
    private val genuineReceivers = emptySet<String>()

    /**
     * A binder of any other type yields null, so the view model treats the service as unbound.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            bluetoothService = (binder as? BluetoothService.LocalBinder)?.service
            serviceFlow.value = bluetoothService
        }

        // This runs when the service's process is lost, not on unbind, so the receiver link is
        // marked gone.
        override fun onServiceDisconnected(name: ComponentName?) {
            bluetoothService = null
            serviceFlow.value = null
            connected = false
        }
    }

    fun isBound(): Boolean = bluetoothService != null

    fun isConnected(): Boolean = connected

    fun setSelectedDevice(device: BluetoothDevice?) {
        selectedDeviceState.value = device
    }

    fun isHardwareAuthorized(name: String?): Boolean = name != null && name in genuineReceivers

    fun connectBluetoothDevice(device: BluetoothDevice) {
        // Blocks the calling thread for the whole RFCOMM handshake; the result is also false when
        // no service is bound.
        connected = bluetoothService?.connect(device) == true
    }

    /**
     * Starts the receiver's output: the service keeps reading in its own scope, so the output goes
     * on after the calling screen (and [scope]) is gone.
     */
    fun startBluetoothConnection(context: Context, scope: CoroutineScope) {
        // Starting the service, not only binding it, makes it run onStartCommand and enter the
        // foreground.
        context.startService(Intent(context, BluetoothService::class.java))
        // Reads nothing unless a service is bound and its last connect succeeded.
        bluetoothService?.startReadingData()
    }

    fun stopReadingData() {
        bluetoothService?.stopReadingData()
    }

    fun saveGgaInterval(interval: String) {
        ggaInterval = interval
        persist("gga_interval", interval)
    }

    fun getDeviceName(): String = selectedDevice?.name ?: ""

    fun getAppVersion(): String {
        val app = getApplication<Application>()
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

    /**
     * Keyed on the GGA fix quality; null or any value other than 1, 2, 4 and 5 shows GpsOff.
     */
    fun getStatusIcon(): ImageVector = when (gpsData.fixQuality) {
        4 -> Icons.Filled.GpsFixed
        5 -> Icons.Filled.GpsNotFixed
        1, 2 -> Icons.Filled.LocationSearching
        else -> Icons.Filled.GpsOff
    }

    /**
     * Uses the same keys as getStatusIcon, so the icon and colour always agree.
     */
    fun getStatusColor(): Color = when (gpsData.fixQuality) {
        4 -> Color(0xFF2E7D32)
        5 -> Color(0xFFF9A825)
        1, 2 -> Color(0xFF1565C0)
        else -> Color(0xFFC62828)
    }

    // --- NTRIP ---
    val ntripServers = listOf(NtripServer("사용자 서버", "", 2101, "", "", ""))
    /**
     * Restored by matching the saved name against ntripServers; null when nothing matches.
     */
    var selectedNtripServer by mutableStateOf(ntripServers.firstOrNull { it.name == prefs.getString("ntrip_server", null) })
        private set
    var ntripAddress by mutableStateOf(prefs.getString("ntrip_address", "") ?: "")
        private set
    var ntripPort by mutableStateOf(prefs.getString("ntrip_port", "") ?: "")
        private set
    var ntripUsername by mutableStateOf(prefs.getString("ntrip_username", "") ?: "")
        private set
    var ntripPassword by mutableStateOf(prefs.getString("ntrip_password", "") ?: "")
        private set
    var ntripMountPoint by mutableStateOf(prefs.getString("ntrip_mount_point", "") ?: "")
        private set
    val ntripClient = NtripClient()
    /**
     * Renames the property getter on the JVM, because its default name would clash with the
     * isNtripConnected() function below.
     */
    @get:JvmName("getNtripConnectedState")
    var isNtripConnected by mutableStateOf(false)
    private var ntripJob: Job? = null

    fun isNtripConnected(): Boolean = isNtripConnected

    /**
     * Copies every field of the server into the separate settings, overwriting values typed in
     * earlier.
     */
    fun saveNtripServerSelection(server: NtripServer) {
        selectedNtripServer = server
        persist("ntrip_server", server.name)
        saveNtripAddress(server.address)
        saveNtripPort(server.port.toString())
        saveNtripUsername(server.username)
        saveNtripPassword(server.pass)
        saveNtripMountPoint(server.mountPoint)
    }

    fun saveNtripAddress(value: String) {
        ntripAddress = value
        persist("ntrip_address", value)
    }

    fun saveNtripPort(value: String) {
        ntripPort = value
        persist("ntrip_port", value)
    }

    fun saveNtripUsername(value: String) {
        ntripUsername = value
        persist("ntrip_username", value)
    }

    fun saveNtripPassword(value: String) {
        ntripPassword = value
        persist("ntrip_password", value)
    }

    fun saveNtripMountPoint(value: String) {
        ntripMountPoint = value
        persist("ntrip_mount_point", value)
    }

    /**
     * Connects to the caster off the main thread; on success sends the phone's position as GGA
     * every second and forwards the RTCM stream to the receiver until stopped.
     */
    fun startNtripConnection(context: Context, fusedLocationClient: FusedLocationProviderClient, navController: NavController) {
        // A repeat call cancels the earlier job, together with its location-loop child, before
        // starting over.
        ntripJob?.cancel()
        ntripJob = viewModelScope.launch(Dispatchers.IO) {
            // This local connected holds the caster result and shadows the Bluetooth flag of the
            // same name; a port that is not a number becomes 0.
            val connected = ntripClient.connect(ntripAddress, ntripPort.toIntOrNull() ?: 0, ntripMountPoint, ntripUsername, ntripPassword) { status ->
                launch(Dispatchers.Main) { appendRtcmStatus(this@GnssViewModel, status) }
            }
            // The outcome is reported on the main thread for both success and failure, before any
            // data moves.
            withContext(Dispatchers.Main) { NtripConnectionUpdate(this@GnssViewModel, connected, navController).update() }
            if (connected) {
                // Launched as a child of ntripJob, so cancelling that job also ends the location
                // loop.
                with(NtripLocationLoop(context, this@GnssViewModel, fusedLocationClient)) { launch { start() } }
                readNtripData(this@GnssViewModel)
            }
        }
    }

    fun stopNtripConnection() {
        ntripJob?.cancel()
        ntripJob = null
        tryCloseMountPointAndClearFlags()
    }

    fun tryCloseMountPointAndClearFlags() {
        ntripClient.disconnect()
        isNtripConnected = false
    }

    /**
     * Asks the fused location provider once for the phone's position.
     */
    fun requestSingleLocationUpdate(navController: NavController) {
        val app = getApplication<Application>()
        // Without fine-location permission the method returns quietly, and location keeps its
        // value.
        if (ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // No cancellation token is passed, and a null result leaves location unchanged.
        LocationServices.getFusedLocationProviderClient(app)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { found -> if (found != null) location = found }
    }

    // --- NMEA ---

    /**
     * Reads one NMEA sentence into a copy of [current]: GGA gives the position, fix quality and
     * ellipsoid height (MSL altitude + geoid separation), GST the accuracies, RMC and VTG the
     * course into [rtkData]. A sentence it cannot read leaves [current] as it is.
     */
    fun parseNmea(line: String, current: GpsData): GpsData {
        // Everything after '*' is the checksum and is dropped unchecked; "$GPGGA,123519,...*47"
        // splits into fields beginning with "$GPGGA".
        val fields = line.trim().substringBefore('*').split(',')
        if (!fields[0].startsWith("$") || fields[0].length < 6) return current
        // The two-letter talker is skipped: "$GPGGA" and "$GNGGA" both give "GGA".
        val type = fields[0].substring(3)
        return try {
            when (type) {
                "GGA" -> {
                    val latitude = nmeaDegrees(fields[2], fields[3], "S") ?: return current
                    val longitude = nmeaDegrees(fields[4], fields[5], "W") ?: return current
                    // Field 9 is the MSL altitude and field 11 the geoid separation: 45.3 and 18.2
                    // give 63.5. A missing separation counts as 0, and a missing altitude gives
                    // null.
                    val altitude = fields[9].toDoubleOrNull()?.plus(fields[11].toDoubleOrNull() ?: 0.0)
                    // An unreadable time keeps the previous timestamp; an unreadable fix quality
                    // becomes null.
                    current.copy(
                        latitude = latitude,
                        longitude = longitude,
                        altitude = altitude,
                        fixQuality = fields[6].toIntOrNull(),
                        timestamp = nmeaTime(fields[1]) ?: current.timestamp
                    )
                }
                "GST" -> {
                    // Fields 6 and 7 are the latitude and longitude error sigmas, and field 8 is
                    // the height sigma.
                    val latSigma = fields[6].toDoubleOrNull() ?: return current
                    val lonSigma = fields[7].toDoubleOrNull() ?: return current
                    // The two horizontal sigmas combine as a root sum of squares: 0.03 and 0.04
                    // give 0.05.
                    current.copy(
                        horizontalAccuracy = sqrt(latSigma * latSigma + lonSigma * lonSigma),
                        verticalAccuracy = fields[8].toDoubleOrNull()
                    )
                }
                "RMC", "VTG" -> {
                    // The course sits in field 8 of RMC and in field 1 of VTG.
                    val course = fields[if (type == "RMC") 8 else 1].toDoubleOrNull()
                    if (course != null) rtkData = rtkData.copy(track = course)
                    current
                }
                else -> current
            }
        } catch (e: IndexOutOfBoundsException) {
            // A sentence with fewer fields than its type needs, such as a truncated GGA, is
            // ignored.
            current
        }
    }

    /**
     * NMEA packs degrees and minutes as dddmm.mmmm: "3723.4567" gives 37 degrees plus 23.4567 /
     * 60, about 37.390945.
     */
    private fun nmeaDegrees(value: String, hemisphere: String, negative: String): Double? {
        val raw = value.toDoubleOrNull() ?: return null
        val degrees = (raw / 100).toInt()
        val result = degrees + (raw - degrees * 100) / 60
        return if (hemisphere == negative) -result else result
    }

    // hhmmss.ss of today (UTC), in milliseconds since the epoch.
    private fun nmeaTime(value: String): Long? {
        // A value shorter than hhmmss, or one that cannot be parsed, gives null, and the caller
        // keeps its timestamp.
        if (value.length < 6) return null
        val hours = value.substring(0, 2).toIntOrNull() ?: return null
        val minutes = value.substring(2, 4).toIntOrNull() ?: return null
        val seconds = value.substring(4).toDoubleOrNull() ?: return null
        // Epoch milliseconds rounded down to a whole day give today's UTC midnight.
        val day = System.currentTimeMillis() / DAY_MS * DAY_MS
        // "123519.50" gives (12 × 3600 + 35 × 60) × 1000 + 19500 = 45319500 ms after that
        // midnight.
        return day + (hours * 3600 + minutes * 60) * 1000L + (seconds * 1000).toLong()
    }

    /**
     * A GGA sentence (with checksum and CRLF) for the phone's position, as NTRIP casters expect;
     * "" without a position.
     */
    fun generateNmeaGga(location: Location?): String {
        if (location == null) return ""
        val time = SimpleDateFormat("HHmmss.SS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(location.time))
        val lat = abs(location.latitude)
        val lon = abs(location.longitude)
        // Whole degrees come first, then decimal minutes zero-padded to width 10: latitude 37.5
        // becomes "37" + "30.0000000", and longitude 127.25 becomes "127" + "15.0000000".
        val latText = String.format(Locale.US, "%02d%010.7f", lat.toInt(), (lat - lat.toInt()) * 60)
        val lonText = String.format(Locale.US, "%03d%010.7f", lon.toInt(), (lon - lon.toInt()) * 60)
        // The hemisphere letters come from the signs; the quality 1, satellites 10, HDOP 1.0 and
        // geoid separation 0.000 are written as fixed values.
        val body = "GPGGA,$time,$latText,${if (location.latitude < 0) "S" else "N"},$lonText," +
            "${if (location.longitude < 0) "W" else "E"},1,10,1.0," +
            String.format(Locale.US, "%.3f", location.altitude) + ",M,0.000,M,,"
        // The NMEA checksum XORs every character between '$' and '*', which is exactly body.
        val checksum = body.fold(0) { sum, c -> sum xor c.code }
        return "$" + body + String.format("*%02X\r\n", checksum)
    }

    // --- Files: GPX tracks, AB lines, GeoJSON reference lines ---

    fun saveTrackToGpx(uri: Uri) = saveGpx(trackHistory, uri)

    /**
     * Runs in the background and reports nothing to the caller; a null stream writes nothing, and
     * errors are logged.
     */
    private fun saveGpx(track: List<GpsData>, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getApplication<Application>().contentResolver.openOutputStream(uri)?.use { writeGpx(track, it) }
            } catch (e: Exception) {
                Log.e(TAG, "GPX could not be saved", e)
            }
        }
    }

    /**
     * Saves the track, ending with the current fix, into the app's own files as T_yyyyMMdd_HHmmss.gpx.
     */
    fun saveTrackWithPrePoint() {
        // The current fix is appended only when it has a latitude.
        val track = if (gpsData.latitude != null) trackHistory + gpsData else trackHistory
        // The name is in local time to the second, so two saves in the same second share one name.
        val name = "T_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + ".gpx"
        saveGpx(track, Uri.fromFile(File(getApplication<Application>().filesDir, name)))
    }

    fun showLoadTrackDialog() {
        // Sorting by name also gives date order under the T_yyyyMMdd_HHmmss pattern; an unreadable
        // directory gives an empty list.
        savedTrackFiles = getApplication<Application>().filesDir
            .listFiles { file -> file.name.endsWith(".gpx") }?.sortedBy { it.name } ?: emptyList()
    }

    fun loadTrackFromGpx(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val track = try {
                // A null stream or any read or parse error yields an empty track, which is still
                // passed on.
                getApplication<Application>().contentResolver.openInputStream(uri)?.use { readGpx(it) } ?: emptyList()
            } catch (e: Exception) {
                Log.e(TAG, "GPX could not be read", e)
                emptyList()
            }
            withContext(Dispatchers.Main) { LoadTrackFromGpxUpdate(track, this@GnssViewModel).update() }
        }
    }

    private fun writeGpx(track: List<GpsData>, output: OutputStream) {
        // The writer is only flushed, not closed; the caller's use closes the stream, so without
        // the flush the buffered text would be lost.
        output.bufferedWriter().apply {
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            write("<gpx version=\"1.1\" creator=\"BASESETUP\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><trkseg>\n")
            for (point in track) {
                if (point.latitude == null || point.longitude == null) continue
                write("<trkpt lat=\"${point.latitude}\" lon=\"${point.longitude}\">")
                point.altitude?.let { write("<ele>$it</ele>") }
                // Instant prints ISO-8601 in UTC with a trailing Z, the form that readGpx parses
                // back.
                write("<time>${Instant.ofEpochMilli(point.timestamp)}</time></trkpt>\n")
            }
            write("</trkseg></trk>\n</gpx>\n")
            flush()
        }
    }

    private fun readGpx(input: InputStream): List<GpsData> {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val points = mutableListOf<GpsData>()
        var point: GpsData? = null
        // Holds the name of the element whose text is being read, so ele and time text is matched
        // to its own tag.
        var tag = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    // Each trkpt starts a fresh point; a missing or unreadable attribute leaves
                    // that coordinate null.
                    if (tag == "trkpt") {
                        point = GpsData(
                            latitude = parser.getAttributeValue(null, "lat")?.toDoubleOrNull(),
                            longitude = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        )
                    }
                }
                // Text outside ele and time leaves the point unchanged; before the first trkpt,
                // point stays null.
                XmlPullParser.TEXT -> point = when (tag) {
                    "ele" -> point?.copy(altitude = parser.text.trim().toDoubleOrNull())
                    "time" -> point?.copy(timestamp = Instant.parse(parser.text.trim()).toEpochMilli())
                    else -> point
                }
                XmlPullParser.END_TAG -> {
                    // A point is added at its closing tag, even when its coordinates are null.
                    if (parser.name == "trkpt") point?.let { points += it }
                    // Cleared so that whitespace between tags is not read as the text of the
                    // element just closed.
                    tag = ""
                }
            }
        }
        return points
    }

    fun saveABLineToJson(uri: Uri, pointA: GpsData, pointB: GpsData) {
        viewModelScope.launch(Dispatchers.IO) {
            SaveAbLineToJsonTask(pointA, pointB, this@GnssViewModel, uri).update()
        }
    }

    /**
     * Reads an AB line in the layout SaveAbLineToJsonTask writes and reports the outcome on the
     * main thread.
     */
    fun loadABLineFromJson(uri: Uri, onFinished: (Result<List<GpsData>>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val text = getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                if (text == null) {
                    withContext(Dispatchers.Main) { LoadAbLineOpenFailed(onFinished)() }
                    return@launch
                }
                val points = JSONObject(text).optJSONArray("points")
                // A missing array and an array with fewer than two points are both reported as
                // missing data.
                if (points == null || points.length() < 2) {
                    withContext(Dispatchers.Main) { LoadAbLineMissingData(onFinished)() }
                    return@launch
                }
                val loaded = (0 until points.length()).map { i ->
                    val point = points.getJSONObject(i)
                    // optDouble gives NaN for a missing coordinate; other absent fields stay null,
                    // and a missing timestamp becomes the load time.
                    GpsData(
                        latitude = point.optDouble("latitude"),
                        longitude = point.optDouble("longitude"),
                        altitude = point.doubleOrNull("altitude"),
                        horizontalAccuracy = point.doubleOrNull("horizontalAccuracy"),
                        verticalAccuracy = point.doubleOrNull("verticalAccuracy"),
                        fixQuality = if (point.has("fixQuality")) point.getInt("fixQuality") else null,
                        timestamp = point.optLong("timestamp", System.currentTimeMillis())
                    )
                }
                // All the points go to LoadAbLineFilter together with onFinished.
                withContext(Dispatchers.Main) { LoadAbLineFilter(loaded, this@GnssViewModel, onFinished)() }
            } catch (e: Exception) {
                // Any failure, including malformed JSON or a point that is not an object, is
                // reported through LoadAbLineError.
                withContext(Dispatchers.Main) { LoadAbLineError(onFinished, e)() }
            }
        }
    }

    /**
     * Tells an absent key apart from a present one; getDouble still throws for a value it cannot
     * read as a number.
     */
    private fun JSONObject.doubleOrNull(key: String): Double? = if (has(key)) getDouble(key) else null

    /**
     * Reads a GeoJSON FeatureCollection, Feature or geometry: lines and the outer rings of polygons
     * become EPSG:5186 reference lines and polygons.
     */
    fun loadReferenceLineFromGeoJson(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val lines = mutableListOf<List<TmCoordinate>>()
            val polygons = mutableListOf<List<TmCoordinate>>()
            // GeoJSON positions are [longitude, latitude], so index 1 is read as the latitude.
            fun positions(array: JSONArray) = (0 until array.length()).map { i ->
                val position = array.getJSONArray(i)
                val (x, y) = CoordinateConverter.transform(position.getDouble(1), position.getDouble(0), "EPSG:5186")
                TmCoordinate(x, y)
            }
            // Geometries without coordinates are skipped, and types other than the four below,
            // such as Point, add nothing.
            fun geometry(geometry: JSONObject) {
                val coordinates = geometry.optJSONArray("coordinates") ?: return
                // Only ring 0, the outer ring, is taken from each polygon; hole rings are dropped.
                when (geometry.optString("type")) {
                    "LineString" -> lines += positions(coordinates)
                    "MultiLineString" -> for (i in 0 until coordinates.length()) lines += positions(coordinates.getJSONArray(i))
                    "Polygon" -> polygons += positions(coordinates.getJSONArray(0))
                    "MultiPolygon" -> for (i in 0 until coordinates.length()) polygons += positions(coordinates.getJSONArray(i).getJSONArray(0))
                }
            }
            try {
                val text = getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } ?: return@launch
                val root = JSONObject(text)
                // A FeatureCollection or Feature is unwrapped to its geometries; anything else is
                // read as a bare geometry.
                when (root.optString("type")) {
                    "FeatureCollection" -> {
                        val features = root.getJSONArray("features")
                        for (i in 0 until features.length()) features.getJSONObject(i).optJSONObject("geometry")?.let { geometry(it) }
                    }
                    "Feature" -> root.optJSONObject("geometry")?.let { geometry(it) }
                    else -> geometry(root)
                }
                // Applied only after the whole file has been parsed; an error part way through
                // applies nothing.
                withContext(Dispatchers.Main) { ApplyReferenceLines(this@GnssViewModel, lines, polygons)() }
            } catch (e: Exception) {
                Log.e(TAG, "GeoJSON could not be read", e)
            }
        }
    }

    /**
     * Placed after every property so that serviceFlow and serviceConnection exist before binding,
     * since Kotlin runs initialisers in declaration order.
     */
    init {
        // The StateFlow delivers its current value, and each later distinct value, to
        // ServiceCollector for as long as the view model lives.
        viewModelScope.launch { serviceFlow.collect(ServiceCollector(this@GnssViewModel, viewModelScope)) }
        application.bindService(Intent(application, BluetoothService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onCleared() {
        getApplication<Application>().unbindService(serviceConnection)
        super.onCleared()
    }

    companion object {
        private const val TAG = "GnssViewModel"
        private const val DAY_MS = 86_400_000L
    }
}
