/*
 * Passes the given exception to the callback as a failed Result.
 */
package com.example.gnss

internal class LoadAbLineError(private val onFinished: (Result<List<GpsData>>) -> Unit, private val e: Exception) {
    suspend operator fun invoke() {
        onFinished(Result.failure(e))
    }
}
