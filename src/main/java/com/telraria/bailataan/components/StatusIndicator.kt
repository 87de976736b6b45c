/*
 * Draws a pill-shaped status badge: a check or cancel icon plus an uppercase localized label,
 * coloured from the success or error resources picked by isValid. StatusIndicator resolves the
 * icon, colours and text resource, then wraps the badge in StatusIndicatorAnimation, passing the
 * border colour for the halo. For a valid status, a halo of that colour pulses outward and fades
 * in a loop. For an invalid one, the badge sits still in a fixed margin.
 */
package com.telraria.bailataan.components

import androidx.annotation.StringRes
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import com.telraria.bailataan.R
import com.telraria.bailataan.utilities.OriginLocalization

/**
 * Every visual choice depends only on isValid. The locale is used only to turn the status string
 * resource into the label text and the icon description.
 */
@Composable
fun StatusIndicator(isValid: Boolean, locale: String) {
    val icon = painterResource(if (isValid) R.mipmap.check_white else R.mipmap.cancel_white)

    // This holds a resource id, not text. It is resolved further down through
    // OriginLocalization.get with the given locale.
    @StringRes
    val statusText = if (isValid) R.string.studentCardStatusValid else R.string.studentCardStatusInvalid
    val backgroundColor = colorResource(if (isValid) R.color.validationSuccessLightest else R.color.validationErrorLightest)
    val contentColor = colorResource(if (isValid) R.color.validationSuccessDarkest else R.color.validationErrorDarkest)
    val borderColor = colorResource(if (isValid) R.color.validationSuccess else R.color.validationError)

    // Only the valid state animates because isActive is isValid, so an invalid badge is drawn
    // statically.
    StatusIndicatorAnimation(isActive = isValid, color = borderColor) {
        // The clip comes before the background so the fill follows the rounded shape.
        // RoundedCornerShape(50) is a percentage, which makes both ends of the 48 dp tall row
        // fully round.
        Row(
            modifier = Modifier
                .height(48.dp)
                .clip(RoundedCornerShape(50))
                .background(backgroundColor)
                .border(2.dp, borderColor, shape = RoundedCornerShape(50)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same localized string serves as the icon's content description, so screen
            // readers announce the status.
            val iconCd = OriginLocalization.get(statusText, locale)
            Image(
                painter = icon,
                contentDescription = iconCd,
                modifier = Modifier
                    .padding(start = 12.dp, end = 0.dp, top = 0.dp, bottom = 0.dp)
                    .size(24.dp),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
                colorFilter = ColorFilter.tint(contentColor)
            )
            Text(
                text = OriginLocalization.get(statusText, locale).uppercase(),
                modifier = Modifier.padding(start = 12.dp, end = 20.dp, top = 0.dp, bottom = 0.dp),
                color = contentColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = fontBody,
                letterSpacing = 0.6.sp,
            )
        }
    }
}

/**
 * Wraps a child composable in an animated rounded background of [color].
 * While [isActive] is true the background repeatedly grows outward from the
 * child defined in the content argument and fades out as it expands.
 *
 * When [isActive] is false the content is displayed statically without animation.
 */
@Composable
private fun StatusIndicatorAnimation(
    isActive: Boolean,
    color: Color,
    content: @Composable BoxScope.() -> Unit,
) {
    // The fixed 16 dp here equals the combined padding of the animated branch, so the badge keeps
    // the same position and size whichever state is shown.
    if (!isActive) {
        Box(
            modifier = Modifier.padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) { content() }
        return
    }

    val transition = rememberInfiniteTransition(label = "statusIndicatorAnimation")
    // Progress follows this cubic curve rather than a linear ramp, so the halo's expansion speed
    // varies across each cycle.
    val outOfBoundCubicBezierEasing = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1.0f)
    // The value runs from 0 to 1 over 1250 ms. RepeatMode.Restart then jumps it back to 0 instead
    // of reversing, so each pulse starts again at the badge's edge.
    val animationProgress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1250, easing = outOfBoundCubicBezierEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "statusIndicatorFloatAnimation",
    )

    // Both values are equal, so the outer margin plus the inner padding always total 16 dp. For
    // example, at progress 0.25 the split is 12 dp plus 4 dp.
    val margin = 16.dp
    val maxPadding = 16.dp

    // The order of modifiers matters. The first padding shrinks the outer margin, the clip and
    // background draw the halo, and the second padding insets the badge. At progress 0 the halo is
    // fully opaque but sits exactly under the badge. At 0.5 it reaches 8 dp beyond the badge at
    // half alpha. At 1 it is 16 dp wide and fully transparent.
    Box(
        modifier = Modifier
            .padding(margin * (1 - animationProgress))
            .clip(RoundedCornerShape(50))
            .background(
                color.copy(alpha = 1 - animationProgress),
            )
            .padding(maxPadding * animationProgress),
        contentAlignment = Alignment.Center,
    ) { content() }
}
