/*
 * Shared font families and two text composables for the app's UI. Both composables wrap a Text in
 * a Box that carries the outer padding and height and centres the text, while the caller's
 * modifier goes to the Text itself. BoxedText draws text at a fixed size. AutoSizeText keeps the
 * text on one line and lowers a remembered scale factor whenever layout reports overflow, so over
 * several recompositions it settles at the largest size that fits or at the minimum scale.
 */
package com.telraria.bailataan.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.telraria.bailataan.R

/**
 * Holds only a SemiBold face, so asking this family for any other weight falls back to that one
 * file.
 */
val fontTitle = FontFamily(Font(R.font.nunito_sans_semi_bold, weight = FontWeight.SemiBold))
/**
 * Holds Normal and Medium faces; text using this family should ask for one of these two weights to
 * get a matching file.
 */
val fontBody = FontFamily(
    Font(R.font.roboto_regular, weight = FontWeight.Normal),
    Font(R.font.roboto_medium, weight = FontWeight.Medium)
)

@Composable
fun BoxedText(
    text: String,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    color: Color,
    height: Dp = Dp.Unspecified,
    paddingStart: Dp = 0.dp,
    paddingTop: Dp = 0.dp,
    paddingEnd: Dp = 0.dp,
    paddingBottom: Dp = 0.dp,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    // Padding is applied before height, so the padding sits outside the given height rather than
    // eating into it.
    Box(
        modifier = Modifier
            .padding(start = paddingStart, top = paddingTop, end = paddingEnd, bottom = paddingBottom)
            .height(height),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
            lineHeight = lineHeight
        )
    }
}

/**
 * Expects minimumScaleFactor between 0 and 1; at 1 or above the text never shrinks.
 */
@Composable
fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    minimumScaleFactor: Float,
    fontFamily: FontFamily,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    color: Color,
    height: Dp = Dp.Unspecified,
    paddingStart: Dp = 0.dp,
    paddingTop: Dp = 0.dp,
    paddingEnd: Dp = 0.dp,
    paddingBottom: Dp = 0.dp,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    // Keyed on text, so new text starts again from full size and shrinks only as far as it needs.
    var scaleFactor by remember(text) { mutableStateOf(1f) }
    Box(
        modifier = Modifier
            .padding(start = paddingStart, top = paddingTop, end = paddingEnd, bottom = paddingBottom)
            .height(height),
        contentAlignment = Alignment.Center
    ) {
        // softWrap off and maxLines 1 stop the text from wrapping, so hasVisualOverflow reports
        // text that is too wide, and Visible overflow draws it uncut while it shrinks.
        Text(
            text = text,
            modifier = modifier,
            overflow = TextOverflow.Visible,
            softWrap = false,
            style = LocalTextStyle.current.copy(
                color = color,
                fontSize = fontSize * scaleFactor,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
                lineHeight = lineHeight
            ),
            maxLines = 1,
            // Shrinks the text by 10% per overflowing layout, down to minimumScaleFactor
            onTextLayout = { textLayoutResult: TextLayoutResult ->
                if (textLayoutResult.hasVisualOverflow && scaleFactor > minimumScaleFactor) {
                    // Each change to the state triggers a new layout and check, so with a minimum
                    // of 0.7 the scale goes 1, 0.9, 0.81, 0.729, then 0.7 instead of 0.6561, after
                    // which the guard stops it.
                    scaleFactor = (scaleFactor * 0.9f).coerceAtLeast(minimumScaleFactor)
                }
            }
        )
    }
}
