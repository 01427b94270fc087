/*
 * Sends the callback a failure saying the file could not be opened.
 */
package com.example.gnss

internal class LoadAbLineOpenFailed(private val onFinished: (Result<List<GpsData>>) -> Unit) {
    suspend operator fun invoke() {
        onFinished(Result.failure(Exception("파일을 열 수 없습니다.")))
    }
}
