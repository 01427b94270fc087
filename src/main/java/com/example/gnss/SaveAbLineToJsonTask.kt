/*
 * Serializes the AB-line endpoints, A then B, as objects in a "points" array and writes the JSON,
 * indented four spaces, to the given content URI.
 */
package com.example.gnss

import android.app.Application
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class SaveAbLineToJsonTask(
    private val pointA: GpsData,
    private val pointB: GpsData,
    private val model: GnssViewModel,
    private val uri: Uri
) {
    fun update() {
        // Failures from JSON building or I/O are only logged; callers receive no result.
        try {
            val points = listOf(pointA, pointB)
            val jsonArray = JSONArray()
            for (point in points) {
                val jsonObj = JSONObject().apply {
                    put("latitude", point.latitude)
                    put("longitude", point.longitude)
                    put("altitude", point.altitude)
                    put("horizontalAccuracy", point.horizontalAccuracy)
                    put("verticalAccuracy", point.verticalAccuracy)
                    put("fixQuality", point.fixQuality)
                    put("timestamp", point.timestamp)
                }
                jsonArray.put(jsonObj)
            }
            val finalJson = JSONObject().apply {
                put("points", jsonArray)
            }
            // A null stream means nothing is written and nothing logged; use closes the stream
            // even if writing throws.
            model.getApplication<Application>().contentResolver.openOutputStream(uri)?.use {
                it.write(finalJson.toString(4).toByteArray())
            }
        } catch (e: Exception) {
            Log.e("SaveAbLineToJsonTask", "AB line could not be saved", e)
        }
    }
}
