package com.telraria.bailataan.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun QRCode(
    image: Painter,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // Fit keeps every module of the code inside the box, whatever its aspect.
    Image(
        painter = image,
        contentDescription = contentDescription,
        modifier = modifier,
        alignment = Alignment.Center,
        contentScale = ContentScale.Fit
    )
}

/**
 * Encodes [content] once per value as a black on white QR code bitmap of 512 px.
 */
@Composable
fun rememberQrBitmapPainter(content: String): Painter = remember(content) {
    val size = 512
    val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size) { index ->
        if (bitMatrix.get(index % size, index / size)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    BitmapPainter(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap())
}
