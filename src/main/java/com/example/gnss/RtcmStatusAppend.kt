/*
 * Adds status to viewModel.rtcmData with +=, inserting no separator itself.
 */
package com.example.gnss

fun appendRtcmStatus(viewModel: GnssViewModel, status: String) {
    viewModel.rtcmData += status
}
