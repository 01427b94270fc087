/*
 * Builds a two-row toolbar for the map screen as a callable composable. Invoking an instance emits
 * a Column holding two TopAppBars. Their buttons either set one of five caller-owned dialog flags
 * to true or call a GnssViewModel action directly. The title, status icon and trim-mode button are
 * read from the view model on each composition.
 */
package com.example.basesetup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.example.gnss.GnssViewModel

/**
 * The five MutableState flags are shared with the caller, which shows the matching dialogs. This
 * class only ever writes true to them and never sets them back to false.
 */
class MapScreenTopBarContent(
    private val viewModel: GnssViewModel,
    private val navController: NavController,
    private val showGridIntervalDialog: MutableState<Boolean>,
    private val showTrackWidthDialog: MutableState<Boolean>,
    private val showABLineDialog: MutableState<Boolean>,
    private val showGridRotationDialog: MutableState<Boolean>,
    private val showAltitudeRangeDialog: MutableState<Boolean>
) {
    /**
     * The invoke operator lets an instance be called like a composable function. The opt-in is
     * needed because TopAppBar is an experimental Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The Column stacks the bars top to bottom: the first carries the title and back
        // navigation, the second only extra actions.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
            ) {
            // Top app bar
            TopAppBar(

                title = {
                    Text(
                        text = "${viewModel.getDeviceName()}：${viewModel.getAppVersion()}"

                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Tapping pops the navigation back stack, returning to the previous
                        // destination. The title beside it joins device name and app version with
                        // a full-width colon.
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                actions = {

                    // Fix status
                    Icon(
                        imageVector = viewModel.getStatusIcon(),
                        contentDescription = "Status",
                        tint = viewModel.getStatusColor(),
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    // Grid interval
                    IconButton(
                        onClick = { showGridIntervalDialog.value = true }
                    ) {
                        // The status icon before this button is not clickable; its image and tint
                        // come from the view model.
                        Icon(
                            imageVector = Icons.Filled.Search,
                            contentDescription = "网格间距设置"
                        )
                    }

                    // Track width
                    IconButton(
                        onClick = { showTrackWidthDialog.value = true }
                    ) {
                        // The Settings image is also used by the grid rotation button, so the two
                        // buttons differ only by position and content description.
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = "轨迹宽度设置"
                        )
                    }

                    // Trim mode for the AB line
                    IconButton(
                        onClick = { viewModel.toggleTrimMode() }
                    ) {
                        // Image, description and tint all follow viewModel.isTrimMode. When it is
                        // on, a blue Check is shown; otherwise an Edit icon in the inherited
                        // LocalContentColor. A tap flips the mode through toggleTrimMode.
                        Icon(
                            imageVector = if (viewModel.isTrimMode) Icons.Default.Check else Icons.Default.Edit,
                            contentDescription = if (viewModel.isTrimMode) "取消裁剪" else "裁剪/微调AB线",
                            tint = if (viewModel.isTrimMode) Color.Blue else LocalContentColor.current
                        )
                    }

                    // Save the track with the current point
                    IconButton(
                        onClick = { viewModel.saveTrackWithPrePoint() }
                    ) {
                        // Saving opens no dialog here; it calls the view model directly.
                        Icon(
                            imageVector = Icons.Default.Save,
                            contentDescription = "保存轨迹和前置点"
                        )
                    }

                    // Pick a saved track
                    IconButton(onClick = { viewModel.showLoadTrackDialog() }) {
                        // Unlike the other dialog buttons, this dialog is opened through the view
                        // model rather than a local flag.
                        Icon(
                            imageVector = Icons.Default.Map,
                            contentDescription = "选择已保存轨迹"
                        )
                    }
                }
            )

            // A second TopAppBar for further actions
            TopAppBar(
                title = {

                },
                actions = {

                    // Generate temporary AB line button
                    IconButton(
                        onClick = { showABLineDialog.value = true }
                    ) {
                        // The second bar has an empty title, so its actions sit at the trailing
                        // edge alone.
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "Generate temporary AB line"
                        )
                    }

                    // Grid rotation
                    IconButton(
                        onClick = { showGridRotationDialog.value = true }
                    ) {
                        // Sets the grid rotation flag, although its description reads as a vehicle
                        // rotation setting.
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = "车辆旋转设置"
                        )
                    }

                    // Altitude range settings
                    IconButton(
                        onClick = { showAltitudeRangeDialog.value = true }
                    ) {
                        // Sets the altitude range flag.
                        Icon(
                            imageVector = Icons.Default.AccountCircle,
                            contentDescription = "convertCoordinates altitude range"
                        )
                    }

                    // Centre on the vehicle
                    IconButton(onClick = { viewModel.centerOnVehicle() }) {
                        // Centering is delegated to the view model; no local flag is changed.
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = "车辆居中"
                        )
                    }

                }
            )
        }
    }
}
