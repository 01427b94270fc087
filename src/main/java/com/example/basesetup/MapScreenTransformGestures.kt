/*
 * Turns pinch, pan and rotate gestures into map transform values held in five caller-owned
 * MutableStates, for use with Modifier.pointerInput.
 */
package com.example.basesetup

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class MapScreenTransformGestures(
    private val isCentered: MutableState<Boolean>,
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
    private val rotation: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, rotationChange ->
            isCentered.value = false

            // Zoom, kept between 1 and 100
            val newScale = (scale.value * zoom).coerceIn(1f, 100f)

            // The offsets follow the zoom, then the pan
            offsetX.value = offsetX.value * (newScale / scale.value) + pan.x
            // The old-to-new scale ratio keeps offsets proportional: scale 2, zoom 1.5 gives 3, so
            // offset 10 becomes 15 before pan is added. At the clamp limit the ratio is 1.
            offsetY.value = offsetY.value * (newScale / scale.value) + pan.y

            rotation.value += rotationChange
            // Assigned last because the offset lines divide by the old scale.value.
            scale.value = newScale
        }
    }
}
