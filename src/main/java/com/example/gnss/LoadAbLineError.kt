package com.example.gnss

import kotlin.Result

internal class LoadAbLineError(private val onFinished: (Result<List<GpsData>>) -> Unit, private val e: Exception) {
    suspend operator fun invoke() {
        // Passes e through as is, so callers see its own type and message.
        onFinished(kotlin.Result.failure(e))
    }
}
