/*
 * Logs each received RTCM block into model.rtcmData by its byte count only; the bytes themselves
 * are not kept.
 */
package com.example.gnss

class RtcmReceivedUpdate(
    private val model: GnssViewModel,
    private val data: ByteArray
) {
    fun update() {
        model.rtcmData += "RTCM data received: ${data.size} bytes"
    }
}

/**
 * Called on the main thread for each block of RTCM bytes read from the caster.
 */
fun notifyNtripData(viewModel: GnssViewModel, data: ByteArray) {
    RtcmReceivedUpdate(viewModel, data).update()
}
