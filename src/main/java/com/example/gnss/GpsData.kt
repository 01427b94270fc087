/*
 * Holds one position fix with every field optional; timestamp defaults to wall-clock milliseconds
 * at construction.
 */
package com.example.gnss

data class GpsData(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val horizontalAccuracy: Double? = null,
    val verticalAccuracy: Double? = null,
    val fixQuality: Int? = null,
    val timestamp: Long = System.currentTimeMillis()
)
