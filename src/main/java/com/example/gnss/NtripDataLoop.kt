/*
 * Relays each chunk read from the caster to Bluetooth while connected, and hands it to the main
 * thread; the loop stops on cancellation or when readData returns null.
 */
package com.example.gnss

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun CoroutineScope.readNtripData(viewModel: GnssViewModel) {
    while (isActive) {
        val data = viewModel.ntripClient.readData() ?: break
        if (viewModel.isConnected()) {
            viewModel.bluetoothService?.send(data)
        }
        launch(Dispatchers.Main) {
            notifyNtripData(viewModel, data)
        }
    }
}
