/*
 * Runs an Android service that holds at most one Bluetooth RFCOMM socket. A caller connects to a
 * device and then starts reading. A coroutine on the IO scope reads ASCII lines into a shared flow
 * for subscribers, while send writes raw bytes to the same socket. close runs on reconnect and on
 * destroy, stopping the read job before dropping the socket and reader, so later calls see only
 * the state the last connect left.
 */
package com.example.gnss

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.util.UUID

/**
 * Holds the RFCOMM link to the GNSS receiver: reads its NMEA output line by line into
 * [receivedData] and writes commands and RTCM corrections to it. The view model binds it; started,
 * it runs in the foreground.
 */
class BluetoothService : Service() {

    /**
     * Returns the service object itself, so a binder obtained in the same process gives direct
     * access to its methods.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothService get() = this@BluetoothService
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the IO dispatcher suits the
     * blocking readLine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * There is no replay, so collectors see only lines emitted after they subscribe. Up to 256
     * lines are buffered for slow collectors before emit suspends, and when no collector exists
     * each line is dropped.
     */
    private val lines = MutableSharedFlow<String>(extraBufferCapacity = 256)
    private var socket: BluetoothSocket? = null
    private var reader: BufferedReader? = null
    private var readJob: Job? = null

    val receivedData: Flow<String> = lines

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Creating a channel with an existing id does not duplicate it; START_STICKY has the system
     * recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "GNSS", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("GNSS 수신기 연결")
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    /**
     * Empty when the system has no Bluetooth manager or adapter.
     */
    fun getPairedDevices(): Set<BluetoothDevice> =
        getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices ?: emptySet()

    /**
     * Opens the serial-port link to the device, closing any earlier one. Blocks until connected.
     */
    fun connect(device: BluetoothDevice): Boolean {
        // Clearing first means a failed connect leaves no socket, so send and startReadingData
        // then do nothing.
        close()
        return try {
            val newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
            newSocket.connect()
            socket = newSocket
            reader = newSocket.inputStream.bufferedReader(Charsets.US_ASCII)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Bluetooth connection failed", e)
            false
        }
    }

    fun startReadingData() {
        val input = reader ?: return
        // Only one loop reads the shared reader at a time.
        readJob?.cancel()
        readJob = scope.launch {
            try {
                while (isActive) {
                    // readLine blocks and ignores cancellation, so a cancelled job ends only when
                    // the next line arrives or when close shuts the socket and readLine throws.
                    // Null means the stream ended.
                    val line = input.readLine() ?: break
                    // Checked again so that a line read after cancellation is not emitted.
                    if (isActive) lines.emit(line)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Bluetooth read stopped", e)
            }
        }
    }

    fun stopReadingData() {
        readJob?.cancel()
        readJob = null
    }

    /**
     * Without a socket nothing is written; write errors are logged and never reach the caller.
     */
    fun send(bytes: ByteArray) {
        try {
            socket?.outputStream?.apply { write(bytes); flush() }
        } catch (e: Exception) {
            Log.e(TAG, "Bluetooth write failed", e)
        }
    }

    /**
     * Closing the socket also unblocks a readLine still pending in the cancelled read job.
     */
    private fun close() {
        stopReadingData()
        try {
            socket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Bluetooth close failed", e)
        }
        socket = null
        reader = null
    }

    override fun onDestroy() {
        close()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BluetoothService"
        private const val CHANNEL_ID = "gnss_receiver"
        private const val NOTIFICATION_ID = 1
        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
