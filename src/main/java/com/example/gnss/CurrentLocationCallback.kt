/*
 * Bridges a Play Services location Task's success into a suspended coroutine, resuming it with the
 * reported location, which may be null.
 */
package com.example.gnss

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class CurrentLocationCallback(
    private val continuation: CancellableContinuation<Location?>
) : OnSuccessListener<Location?> {
    override fun onSuccess(loc: Location?) {
        continuation.resume(loc)
    }
}
