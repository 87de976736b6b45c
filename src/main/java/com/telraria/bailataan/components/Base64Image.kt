/*
 * Decodes a Base64 string into a bitmap and shows it as a Compose Image, drawing nothing when the
 * bytes are not a readable image.
 */
package com.telraria.bailataan.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.util.Base64

@Composable
fun Base64Image(
    base64String: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // The basic decoder throws IllegalArgumentException on any character outside the standard
    // alphabet, such as a line break.
    val decodedBytes = Base64.getDecoder().decode(base64String)
    val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)

    // decodeByteArray returns null for data it cannot decode, so the Image is emitted only for a
    // real bitmap.
    bitmap?.asImageBitmap()?.let {
        Image(
            bitmap = it,
            contentDescription = contentDescription,
            modifier = modifier,
            alignment = alignment,
            contentScale = contentScale
        )
    }
}
