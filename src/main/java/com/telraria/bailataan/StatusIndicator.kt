/*
 * Draws a rounded status pill with an icon and an uppercase localized label, using success or
 * error resources depending on isValid. StatusIndicator picks the icon, text and colors, then
 * hands the row to StatusIndicatorAnimation. For a valid status that helper draws a looping halo
 * behind the pill in the border color; otherwise it only pads the content. Both branches keep 16dp
 * of space around the pill, so switching state does not move it.
 */
package com.telraria.bailataan

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telraria.bailataan.components.fontBody
import java.util.Locale

@Composable
fun StatusIndicator(isValid: Boolean, locale: String) {
    // Every resource is chosen from the same flag, so the icon, text and three colors always
    // belong to one state.
    val icon           = painterResource(if (isValid) R.mipmap.check_white        else R.mipmap.cancel_white)
    val textId         = if (isValid) R.string.studentCardStatusValid             else R.string.studentCardStatusInvalid
    val backgroundColor= colorResource(if (isValid) R.color.validationSuccessLightest  else R.color.validationErrorLightest)
    val textColor      = colorResource(if (isValid) R.color.validationSuccessDarkest   else R.color.validationErrorDarkest)
    val borderColor    = colorResource(if (isValid) R.color.validationSuccess          else R.color.validationError)

    // The border color is passed on so the pulsing halo matches the pill's outline.
    StatusIndicatorAnimation(isValid, borderColor) {
        Row(
            modifier = Modifier
                .height(48.dp)
                .clip(RoundedCornerShape(50))
                .background(backgroundColor)
                .border(2.dp, borderColor, RoundedCornerShape(50)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The image's accessibility description is the same localized string the label shows.
            val description = OriginLocalization.get(textId, locale)
            Image(
                painter = icon,
                contentDescription = description,
                modifier = Modifier.padding(start = 12.dp).size(24.dp),
                contentScale = ContentScale.Crop,
                colorFilter = ColorFilter.tint(textColor)
            )
            // Uppercasing uses Locale.ROOT, so the label's casing does not depend on the device's
            // default locale.
            Text(
                text = OriginLocalization.get(textId, locale).uppercase(Locale.ROOT),
                color = textColor,
                modifier = Modifier.padding(start = 12.dp, end = 20.dp),
                fontFamily = fontBody,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.6.sp
            )
        }
    }
}

@Composable
private fun StatusIndicatorAnimation(isActive: Boolean, color: Color, content: @Composable BoxScope.() -> Unit) {
    // The inactive branch is static. Its 16dp padding equals the total padding of the animated
    // branch.
    if (!isActive) {
        Box(modifier = Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
            content()
        }
    } else {
        val infiniteTransition = rememberInfiniteTransition(label = "statusIndicatorAnimation")
        val easing = CubicBezierEasing(0.215f, 0.610f, 0.355f, 1.000f)
        // Each cycle runs 1250 ms with no delay, then restarts from 0 rather than reversing.
        val infiniteRepeatable = infiniteRepeatable(animation = tween<Float>(1250, 0, easing), repeatMode = RepeatMode.Restart)
        val progress by infiniteTransition.animateFloat(0f, 1f, infiniteRepeatable, label = "statusIndicatorFloatAnimation")
        // The inner and outer padding always add up to 16dp. For example, progress 0.25 gives 12dp
        // outside, 4dp inside and alpha 0.75, so the content stays still while the halo grows
        // outward and fades.
        val innerScale = progress
        val outerScale = 1 - progress
        val animatedColor = color.copy(alpha = 1 - progress)

        // Outer padding comes before clip and background, so only the area inside it is tinted. As
        // it shrinks, the visible halo widens.
        val modifier = Modifier.padding(16.dp * outerScale)
            .clip(RoundedCornerShape(50))
            .background(animatedColor)
            .padding(16.dp * innerScale)

        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            content()
        }
    }
}
