/*
 * Draws a round 56 dp floating action button with white content and no shadow, whose background
 * switches to a darker accent colour while pressed. The press state is read from the same
 * interaction source that is passed to the button, so a caller supplying its own source sees the
 * same presses.
 */
package com.telraria.bailataan.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.FloatingActionButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.telraria.bailataan.R

@Composable
fun OriginFloatingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = MaterialTheme.shapes.small.copy(CornerSize(percent = 50)),
    content: @Composable () -> Unit,
) {

    // Because this is state, each press or release recomposes the button with the matching colour.
    val isPressed = interactionSource.collectIsPressedAsState()
    val backgroundColor = if (isPressed.value) {
        colorResource(id = R.color.accentPrimaryDarker)
    } else {
        colorResource(id = R.color.accentPrimary)
    }

    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier
            .size(56.dp)
            .then(modifier),
        interactionSource = interactionSource,
        shape = shape,
        backgroundColor = backgroundColor,
        contentColor = colorResource(id = R.color.neutralWhite),
        elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp),
        content = content
    )
}
