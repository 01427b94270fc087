// Stand-in for the GNSS receiver and for the Android system's part of a run (not app code). It uses
// Robolectric's Bluetooth shadows: one bonded device, whose RFCOMM socket (Robolectric hands out one
// socket for all calls) a run feeds NMEA lines into and reads what the app sent from. It also grants the runtime
// permissions and registers BluetoothService's binder, as the system would on a phone.
package stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.gnss.BluetoothService
import com.example.gnss.GnssViewModel
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class ReceiverStandIn : ExternalResource() {
    lateinit var device: BluetoothDevice

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        // Each run is a new process on a phone: drop the view-model factory that a run before this
        // one in the same JVM left holding its Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Permissions are granted outright here, with none of the request dialogs that a user must
        // accept on a phone.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(BluetoothService::class.java).create().get()
        // onBind is given null here, whereas Android passes it the Intent that was handed to
        // bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothService::class.java), service.onBind(null))
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("GNSS Receiver")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
    }

    private val socket: BluetoothSocket get() = device.createRfcommSocketToServiceRecord(BluetoothService.SERIAL_PORT_UUID)

    /**
     * Picks the receiver in the settings screen, connects it behind the genuine-hardware check
     * (which admits no device), starts its output ("출력") and goes back to the main screen.
     */
    fun connect(app: AndroidComposeTestRule<*, out ComponentActivity>, viewModel: GnssViewModel) {
        app.onNodeWithText("설정").performClick()
        app.waitFor { viewModel.isBound() }
        app.onNodeWithText("블루투스 : 기기 선택").performClick()
        app.onNodeWithText(device.name).performClick()
        viewModel.connectBluetoothDevice(device)
        app.onNodeWithText("출력").performClick()
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitForIdle()
    }

    /** Lines the receiver outputs, returning once the app has read the last of them. */
    fun output(app: ComposeTestRule, viewModel: GnssViewModel, vararg lines: String) {
        val input = shadowOf(socket).inputStreamFeeder
        // Lines reach the app only when a run calls output, not at the steady rate a real receiver
        // keeps up on its own.
        lines.forEach { input.write("$it\r\n".toByteArray(Charsets.US_ASCII)) }
        input.flush()
        app.waitFor { viewModel.bluetoothReceivedData.lastOrNull() == lines.last() }
    }

    /** What the app has written to the receiver since the last call. */
    fun sent(): ByteArray {
        val output = shadowOf(socket).outputStreamSink
        return ByteArray(output.available()).also { output.read(it) }
    }
}

/**
 * Lets the app's background threads and main looper run until [condition] holds (10 s at most).
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
    }
}
