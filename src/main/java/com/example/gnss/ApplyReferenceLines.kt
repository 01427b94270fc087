/*
 * Replaces the view model's TM-coordinate reference lines and polygons with the given lists when
 * invoked.
 */
package com.example.gnss

internal class ApplyReferenceLines(private val viewModel: GnssViewModel, private val newLines: List<List<TmCoordinate>>, private val newPolygons: List<List<TmCoordinate>>) {
    suspend operator fun invoke() {
        // 새 데이터로 상태를 업데이트
        viewModel.referenceLinesTm = newLines
        viewModel.referencePolygonsTm = newPolygons
    }
}
