/*
 * Sends the callback a failure: the file lacks enough A/B line data.
 */
package com.example.gnss

internal class LoadAbLineMissingData(private val onFinished: (Result<List<GpsData>>) -> Unit) {
    suspend operator fun invoke() {
        onFinished(Result.failure(Exception("파일에 A/B 라인 정보가 충분하지 않습니다.")))
    }
}
