package com.example.gnss

import android.location.Location
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class CurrentLocationCallback(
    private val continuation: CancellableContinuation<Location?>
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        continuation.resume(loc)
    }
}
