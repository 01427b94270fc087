/*
 * Appends the outgoing GGA sentence, trimmed of surrounding whitespace, to model.rtcmData.
 */
package com.example.gnss

class RtcmGgaUpdate(
    private val model: GnssViewModel,
    private val gga: String
) {
    fun update() {
        model.rtcmData += gga.trim()
    }
}
