package com.example.gnss

class RtcmReceivedUpdate(
    private val model: GnssViewModel,
    private val data: ByteArray
) {
    fun update() {
        model.rtcmData += "RTCM data received: ${data.size} bytes"
    }
}
