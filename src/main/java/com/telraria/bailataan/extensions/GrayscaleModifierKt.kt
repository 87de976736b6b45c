@file:JvmName("GrayscaleModifierKt")

package com.telraria.bailataan.extensions

import androidx.compose.ui.Modifier

/**
 * When inactive, the receiver is returned unchanged, so no offscreen layer is drawn.
 */
fun Modifier.grayscale(isActive: Boolean): Modifier = if (isActive) {
    this.then(GrayscaleModifier())
} else {
    this
}
