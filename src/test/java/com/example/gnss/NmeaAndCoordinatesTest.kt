/*
 * Unit checks of the view model's NMEA handling and of CoordinateConverter, run without an
 * activity. GGA and GST fill GpsData, RMC and VTG set the course in rtkData, and unreadable lines
 * leave the input untouched. A generated GGA must carry a valid checksum and parse back. parseNmea
 * takes the current GpsData and returns it or an updated copy, so sentences build on one another.
 */
package com.example.gnss

import android.location.Location
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class NmeaAndCoordinatesTest {
    private val viewModel = GnssViewModel(ApplicationProvider.getApplicationContext())

    @Test
    fun ggaAndGstAreReadIntoGpsData() {
        // The southern and western hemispheres turn negative: 33° 45′ is 33.75 and 151° 12′ is
        // 151.2.
        val fix = viewModel.parseNmea("\$GPGGA,120000.00,3345.0000,S,15112.0000,W,1,08,1.0,10.0,M,-5.0,M,,*47", GpsData())
        assertEquals(-33.75, fix.latitude!!, 1e-9)
        assertEquals(-151.2, fix.longitude!!, 1e-9)
        assertEquals(1, fix.fixQuality)
        assertEquals(5.0, fix.altitude!!, 1e-9) // MSL 10.0 + separation -5.0
        val withAccuracy = viewModel.parseNmea("\$GNGST,083010.00,0.9,0.012,0.009,45.0,0.011,0.008,0.019*71", fix)
        assertEquals(sqrt(0.011 * 0.011 + 0.008 * 0.008), withAccuracy.horizontalAccuracy!!, 1e-9)
        assertEquals(0.019, withAccuracy.verticalAccuracy!!, 1e-9)
        // GST only adds accuracy; the position from the GGA is carried over.
        assertEquals(fix.latitude, withAccuracy.latitude)
    }

    @Test
    fun courseOverGroundComesFromRmcAndVtg() {
        val current = GpsData(latitude = 1.0)
        // RMC changes no GpsData field and returns the same instance, while its course of 123.4
        // lands in rtkData.track.
        assertSame(current, viewModel.parseNmea("\$GNRMC,083010.00,A,3733.9924000,N,12658.6920000,E,0.5,123.4,161226,,,R*5F", current))
        assertEquals(123.4, viewModel.rtkData.track!!, 1e-9)
        // VTG's true course replaces the earlier value.
        viewModel.parseNmea("\$GNVTG,87.5,T,,M,0.5,N,0.9,K,R*36", current)
        assertEquals(87.5, viewModel.rtkData.track!!, 1e-9)
    }

    @Test
    fun unreadableLinesLeaveGpsDataUnchanged() {
        val current = GpsData(latitude = 37.0, longitude = 127.0, fixQuality = 4)
        for (line in listOf("", "no sentence", "\$GPGGA,083010.00,,,,,0,,,,,,,,*66", "\$GNGST,083010.00,0.9", "\$GPGSV,3,1,12*70")) {
            // An empty line, non-NMEA text, a GGA with no fix, a short GST and an unhandled GSV
            // each return the very same object.
            assertSame(line, current, viewModel.parseNmea(line, current))
        }
    }

    @Test
    fun generatedGgaCarriesItsChecksumAndReadsBack() {
        // Time 0 is midnight UTC, hence the 000000.00 time field, and the western longitude
        // exercises the E/W sign.
        val location = Location("gps").apply { latitude = 37.5665; longitude = -126.978; altitude = 60.25; time = 0 }
        val gga = viewModel.generateNmeaGga(location)
        assertTrue(gga, gga.startsWith("\$GPGGA,000000.00,") && gga.endsWith("\r\n"))
        val body = gga.substring(1, gga.indexOf('*'))
        // The checksum is the XOR of every character between $ and *, written in hex.
        assertEquals(body.fold(0) { sum, c -> sum xor c.code }, gga.substring(gga.indexOf('*') + 1).trim().toInt(16))
        val fix = viewModel.parseNmea(gga, GpsData())
        assertEquals(37.5665, fix.latitude!!, 1e-7)
        assertEquals(-126.978, fix.longitude!!, 1e-7)
        assertEquals(60.25, fix.altitude!!, 1e-3)
        // A null location gives an empty string.
        assertEquals("", viewModel.generateNmeaGga(null))
    }

    @Test
    fun coordinatesConvertToTheSelectedSystem() {
        // EPSG:5186 puts its origin at 38° N, 127° E, with offsets of 200000 east and 600000
        // north.
        val (easting, northing) = CoordinateConverter.transform(38.0, 127.0, "EPSG:5186")
        assertEquals(200000.0, easting, 1e-3)
        assertEquals(600000.0, northing, 1e-3)
        // EPSG:4326 returns latitude and longitude unchanged.
        assertEquals(37.5 to 127.5, CoordinateConverter.transform(37.5, 127.5, "EPSG:4326"))
        val (x, _) = CoordinateConverter.transform(38.0, 129.0, "EPSG:5187")
        assertEquals(200000.0, x, 1e-3) // the east belt's own meridian
    }
}
