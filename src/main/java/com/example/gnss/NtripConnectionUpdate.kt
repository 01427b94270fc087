/*
 * Records the NTRIP connection state in the model and, only on connecting, pops the current screen
 * off the navigation back stack.
 */
package com.example.gnss

import androidx.navigation.NavController

class NtripConnectionUpdate(
    private val model: GnssViewModel,
    private val connected: Boolean,
    private val navController: NavController
) {
    fun update() {
        model.isNtripConnected = connected
        if (connected) {
            navController.popBackStack()
        }
    }
}
