/*
 * Draws a composable's content in grayscale through an offscreen layer whose paint holds a
 * zero-saturation color filter, only when requested.
 */
package com.telraria.bailataan.extensions

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

class GrayscaleModifier : DrawModifier {
    override fun ContentDrawScope.draw() {
        // Create a ColorMatrix to turn colors to black and white
        val colorMatrix = ColorMatrix().apply { setToSaturation(0f) }
        
        val paint = Paint().apply {
            colorFilter = ColorFilter.colorMatrix(colorMatrix)
        }

        // Use saveLayer to apply the filter to the content
        drawContext.canvas.saveLayer(
            bounds = size.toRect(),
            paint = paint
        )
        
        // Content drawn here goes into the saved layer, so the filter takes effect when the layer
        // is composited.
        drawContent()
        // Restore pops the layer and composites it onto the canvas with the filtering paint.
        drawContext.canvas.restore()
    }
}

/**
 * When inactive, the receiver is returned unchanged and no layer is added.
 */
fun Modifier.grayscale(isActive: Boolean): Modifier = if (isActive) {
    this.then(GrayscaleModifier())
} else {
    this
}
