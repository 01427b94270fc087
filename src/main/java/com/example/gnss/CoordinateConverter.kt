/*
 * Converts WGS84 latitude and longitude through proj4j, building one transform per target code and
 * reusing it; TmCoordinate carries projected results.
 */
package com.example.gnss

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/**
 * A point in a projected system: x is the easting and y the northing, in metres.
 */
data class TmCoordinate(val x: Double, val y: Double)

/**
 * Converts WGS84 latitude and longitude into the system named by its EPSG code. "EPSG:4326" gives
 * (latitude, longitude) back unchanged; a projected code gives (easting, northing).
 */
object CoordinateConverter {
    private val crsFactory = CRSFactory()
    private val wgs84 = crsFactory.createFromName("EPSG:4326")
    /**
     * Grows by one entry for each distinct code requested.
     */
    private val transforms = mutableMapOf<String, CoordinateTransform>()

    // proj4j transforms keep working state, so one call runs at a time.
    @Synchronized
    fun transform(lat: Double, lon: Double, code: String): Pair<Double, Double> {
        if (code == "EPSG:4326") return lat to lon
        val transform = transforms.getOrPut(code) {
            CoordinateTransformFactory().createTransform(wgs84, crsFactory.createFromName(code))
        }
        val result = ProjCoordinate()
        // proj4j takes x as longitude and y as latitude, so the order is swapped on input.
        transform.transform(ProjCoordinate(lon, lat), result)
        return result.x to result.y
    }
}
