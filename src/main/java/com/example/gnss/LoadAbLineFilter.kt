package com.example.gnss

internal class LoadAbLineFilter(private val loadedPoints: List<GpsData>, private val viewModel: GnssViewModel, private val onFinished: (Result<List<GpsData>>) -> Unit) {
    suspend operator fun invoke() {
        // 1단계: NaN이 아닌 유효한 좌표를 가진 데이터만 필터링
        val validPoints = loadedPoints.filter {
            val lat = it.latitude
            val lon = it.longitude
            // Both coordinates must be present and not NaN; one-sided points are dropped.
            lat != null && !lat.isNaN() && lon != null && !lon.isNaN()
        }

        // 2단계: 유효한 좌표가 2개 이상 남았는지 최종 확인
        if (validPoints.size >= 2) {
            // Only the first two valid points form the line; any others are ignored.
            viewModel.abLine = validPoints.take(2)
            viewModel.calculateAndSetGridRotation()
            // Cleared only on success; with under two valid points nothing changes.
            viewModel.trackHistory = emptyList() // 누적된 트랙 기록을 지움
            onFinished(Result.success(viewModel.abLine))
        } else {
            onFinished(Result.failure(Exception("파일에 유효한 좌표가 없습니다.")))
        }
    }
}
