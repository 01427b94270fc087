/*
 * Polls for a high-accuracy fix roughly once a second while the coroutine scope stays active,
 * publishing it to the model and sending a GGA sentence built from it to the NTRIP client. Each
 * fix is awaited by suspending on a Play Services location Task, whose success or failure listener
 * resumes the coroutine with a location or null. Model updates are launched on the main dispatcher
 * as children of the scope, while sending runs in the caller's context.
 */
package com.example.gnss

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class NtripLocationLoop(
    private val context: Context,
    private val model: GnssViewModel,
    private val fusedLocationClient: FusedLocationProviderClient
) {
    suspend fun CoroutineScope.start() {
        while (isActive) {
            // Without fine location permission no request is made and the round continues with a
            // null location.
            val currentLocation = if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                suspendCancellableCoroutine<Location?> { continuation ->
                    fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                        .addOnSuccessListener(CurrentLocationCallback(continuation))
                        .addOnFailureListener(CurrentLocationFailureListener(continuation))
                }
            } else {
                null
            }
            launch(Dispatchers.Main) {
                LocationUpdate(model, currentLocation).update()
            }
            // An empty sentence means nothing is logged or sent this round.
            val gga = model.generateNmeaGga(currentLocation)
            if (gga.isNotEmpty()) {
                launch(Dispatchers.Main) {
                    RtcmGgaUpdate(model, gga).update()
                }
                model.ntripClient.send(gga.toByteArray())
            }
            delay(1000) // Update every 1 second
        }
    }
}
