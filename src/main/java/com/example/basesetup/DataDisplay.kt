/*
 * Provides a bordered text list that scrolls to its newest entry, plus private helpers that read
 * and write MutableState holders and one that shuts down Bluetooth reading. The accessors only
 * pass values through the state objects they are given, so whichever composable reads those states
 * recomposes after each write. stopBluetoothService ends the started service at once, while
 * stopping the view model's reading goes on in a coroutine that may still be running when the
 * function returns.
 */
package com.example.basesetup

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.gnss.BluetoothService
import com.example.gnss.GnssViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// State accessors used by the settings screen, a helper that stops the Bluetooth service,
// and the DataDisplay composable that lays out a scrolling list of strings.

private fun getLastSentCommand(lastSentCommand: MutableState<String?>): String? = lastSentCommand.value

/**
 * Writing the state value recomposes any composable that reads it.
 */
private fun setLastSentCommand(lastSentCommand: MutableState<String?>, value: String?) {
    lastSentCommand.value = value
}

private fun getBtExpanded(btExpanded: MutableState<Boolean>): Boolean = btExpanded.value

private fun setBtExpanded(btExpanded: MutableState<Boolean>, value: Boolean) {
    btExpanded.value = value
}

private fun stopBluetoothService(
    context: Context,
    coroutineScope: CoroutineScope,
    bluetoothViewModel: GnssViewModel
) {
    // Stopping the service does not by itself stop the view model's reading, so it is stopped
    // separately on the IO dispatcher. That call runs asynchronously and may finish after this
    // function returns.
    val intent = Intent(context, BluetoothService::class.java)
    // A service still bound with BIND_AUTO_CREATE, as GnssViewModel binds it, keeps running after
    // stopService; only its started state ends.
    context.stopService(intent)
    coroutineScope.launch(Dispatchers.IO) {
        bluetoothViewModel.stopReadingData()
    }
}

private fun getCoordExpanded(coordExpanded: MutableState<Boolean>): Boolean = coordExpanded.value

private fun setCoordExpanded(coordExpanded: MutableState<Boolean>, value: Boolean) {
    coordExpanded.value = value
}

private fun getNtripExpanded(ntripExpanded: MutableState<Boolean>): Boolean = ntripExpanded.value

private fun setNtripExpanded(ntripExpanded: MutableState<Boolean>, value: Boolean) {
    ntripExpanded.value = value
}

private fun getGgaIntervalExpanded(ggaIntervalExpanded: MutableState<Boolean>): Boolean = ggaIntervalExpanded.value

private fun setGgaIntervalExpanded(ggaIntervalExpanded: MutableState<Boolean>, value: Boolean) {
    ggaIntervalExpanded.value = value
}

@Composable
fun DataDisplay(data: List<String>, emptyMessage: String, modifier: Modifier = Modifier) {
    // The border comes before the padding in the chain, so the 8 dp gap lies inside the outline.
    Box(
        modifier = modifier
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outline))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Remembered across recompositions, so the scroll position survives updates to data.
        val listState = rememberLazyListState()
        // Scroll to the newest entry whenever the list grows or shrinks
        LaunchedEffect(data.size) {
            // On an empty list lastIndex is -1, which is not a valid scroll target. The effect is
            // keyed on size only, so replacing entries with the same count does not rescroll.
            if (data.isNotEmpty()) {
                // If data.size changes again during the animation, the effect restarts and the
                // running scroll is cancelled, so it always aims at the current last index; for 5
                // lines the target is index 4.
                listState.animateScrollToItem(data.lastIndex)
            }
        }
        // The same listState that the effect scrolls drives this column.
        LazyColumn(state = listState) {
            // The empty message is shown as a single list item, so the border and padding still
            // show.
            if (data.isEmpty()) {
                item { Text(emptyMessage) }
            } else {
                // No keys are given, so items are matched by position when data changes.
                items(data) { line ->
                    Text(line)
                }
            }
        }
    }
}
