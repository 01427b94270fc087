package com.example.gnss

import android.app.Application

internal class LoadGeoidFileAction(private val viewModel: GnssViewModel) {
    suspend operator fun invoke() {
        // assets 폴더의 지오이드 파일을 열어 GgfGeoid 클래스로 로드
        viewModel.getApplication<Application>().assets.open("KNGeo24.GGF").use { inputStream ->
            val ggfGeoid = GgfGeoid(inputStream)
            // geoidModel is set only after load() returns; the stream closes afterwards via use.
            ggfGeoid.load() // 파일 로드 시작
            viewModel.geoidModel = ggfGeoid
        }
    }
}
