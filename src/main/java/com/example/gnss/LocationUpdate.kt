/*
 * Writes the latest fix, possibly null, into the model's location field.
 */
package com.example.gnss

import android.location.Location

class LocationUpdate(
    private val model: GnssViewModel,
    private val currentLocation: Location?
) {
    fun update() {
        model.location = currentLocation
    }
}
