/*
 * Resumes the suspended location request with null when the Task fails, dropping the exception so
 * callers treat failure as no position.
 */
package com.example.gnss

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class CurrentLocationFailureListener(
    private val continuation: CancellableContinuation<Location?>
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        continuation.resume(null)
    }
}
