package com.telraria.bailataan

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas of the student card screen: its back button and the QR code button's icon.
 */
@Suppress("kotlin:S100", "kotlin:S5993")
internal object StudentCardComposables {
    /**
     * Tinted white with no content description; it is drawn as the content of the back button in
     * backButton.
     */
    internal var backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * If the context is not an Activity, the safe cast yields null and tapping the button does
     * nothing.
     */
    internal var backButton: @Composable () -> Unit = {
        // The activity context as activity for the back button.
        val activity = LocalContext.current as? Activity

        // Back button.
        IconButton(
            onClick = { activity?.finish() },
        ) {
            backIcon()
        }
    }

    /**
     * Fixed 24 dp box; Crop scales the QR mipmap to fill it and cuts off any overflow instead of
     * letterboxing.
     */
    internal var qrCodeIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.mipmap.icon_qr),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
        )
    }
}
