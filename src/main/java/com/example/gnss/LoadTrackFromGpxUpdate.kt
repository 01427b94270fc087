/*
 * Installs a loaded track as the model's history and clears the AB-line; an empty track changes
 * nothing.
 */
package com.example.gnss

class LoadTrackFromGpxUpdate(
    private val track: List<GpsData>,
    private val model: GnssViewModel
) {
    fun update() {
        if (track.isNotEmpty()) {
            model.trackHistory = track
            model.abLine = emptyList() // Reset AB-line
        }
    }
}
