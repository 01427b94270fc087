/*
 * Feeds lines received from the current Bluetooth service into the view model. Each emitted
 * service replaces the previous collection job. Each line is logged, then parsed as NMEA against
 * the last GPS data. When the result changes, it is stored, added to the track if it has
 * coordinates, and used to save a geoid height.
 */
package com.example.gnss

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.Locale

internal class ServiceCollector(
    private val viewModel: GnssViewModel,
    private val scope: CoroutineScope
) : FlowCollector<BluetoothService?> {
    override suspend fun emit(value: BluetoothService?) {
        // Cancelling first stops handling of the previously emitted service's lines, and a null
        // value leaves collection stopped.
        viewModel.dataCollectionJob?.cancel()
        if (value != null) {
            // The job lives in viewModelScope, while each line's handling is launched on Main in
            // the given scope.
            viewModel.dataCollectionJob = value.receivedData
                .onEach { line ->
                    scope.launch(Dispatchers.Main) {
                        // 1. 수신된 원본 데이터 로그 추가
                        viewModel.bluetoothReceivedData += line
                        
                        // 2. 모든 수신 데이터를 NMEA 파서로 전달하여 파싱
                        val parsedData = viewModel.parseNmea(line, viewModel.gpsData)
                        
                        // 3. 파싱된 데이터가 이전과 다를 경우에만 gpsData 업데이트
                        if (parsedData != viewModel.gpsData) {
                            // Skipping unchanged parses keeps repeated identical results from
                            // adding duplicate track points or geoid saves.
                            viewModel.gpsData = parsedData

                            // 4. 유효한 위치 정보가 있으면 항상 트랙 기록 추가
                            if (parsedData.latitude != null && parsedData.longitude != null) {
                                viewModel.trackHistory = viewModel.trackHistory + parsedData
                            }

                            // ---  파싱된 데이터를 기반으로 지오이드 고도 계산 및 저장 ---
                            parsedData.latitude?.let { lat ->
                                parsedData.longitude?.let { lon ->
                                    viewModel.geoidModel?.geoidAt(lat, lon)?.let { geoidHeight ->
                                        val formattedGeoid = String.format(Locale.US, "%.3f", geoidHeight)
                                        // Saved as text with three decimals and a dot separator,
                                        // e.g. 23.45678 becomes "23.457".
                                        viewModel.saveGeoidHeight(formattedGeoid)
                                    }
                                }
                            }
                        }
                    }
                }
                .launchIn(viewModel.viewModelScope)
        }
    }
}
