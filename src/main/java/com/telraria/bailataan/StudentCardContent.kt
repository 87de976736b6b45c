/*
 * Draws a student card screen from a StudentCard and a locale string: a header bar, a photo
 * banner, a floating row with a QR button and status indicator, and a scrollable panel of details.
 * One piece of local state, showQr, drives both a fading overlay and a scale animation for the QR
 * code. The button sets it to true and a tap on the dimmed backdrop sets it back to false. The
 * result of isValid() is read several times, both as the grayscale flag for each section and as
 * the input to StatusIndicator. Every localized label comes from OriginLocalization, keyed by a
 * resource id and the same locale string.
 */
package com.telraria.bailataan

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Ease
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.telraria.bailataan.components.Base64Image
import com.telraria.bailataan.components.OriginFloatingActionButton
import com.telraria.bailataan.components.BoxedText
import com.telraria.bailataan.components.AutoSizeText
import com.telraria.bailataan.components.QRCode
import com.telraria.bailataan.components.StatusIndicator
import com.telraria.bailataan.components.rememberQrBitmapPainter
import com.telraria.bailataan.components.fontBody
import com.telraria.bailataan.components.fontTitle
import com.telraria.bailataan.configuration.Constants
import com.telraria.bailataan.extensions.grayscale
import com.telraria.bailataan.models.StudentCard
import com.telraria.bailataan.utilities.OriginLocalization

/**
 * The locale must be a key in Constants.Date.formatter, because the birthday line forces that
 * lookup non-null with !! and would throw otherwise; the same string is also passed to
 * OriginLocalization and the card's getters.
 */
@Composable
fun StudentCardContent(
  studentCard: StudentCard,
  locale: String
) {
  // Kept with remember, so the overlay's open state survives recomposition but not recreation of
  // the activity.
  var showQr by remember { mutableStateOf(false) }
  // Called on every composition whether or not the overlay is open, so the painter from the card
  // id is ready before the first tap.
  val qrCodePainter = rememberQrBitmapPainter(studentCard.id)
  // Moves between 0.3 and 1.0 over 250 ms with Ease, the same timing as the overlay fade, so the
  // code grows while fading in and shrinks back to 0.3 while fading out.
  val qrCodeScale by animateFloatAsState(
    targetValue = if (showQr) { 1.0f } else { 0.3f },
    animationSpec = tween(250, 0, Ease),
    label = "qrCodeScaleAnimation"
  )

  // The overlay is declared after the main column, so inside this Box it is drawn above the whole
  // screen, header included.
  Box(
    contentAlignment = Alignment.TopStart
  ) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Uses the statusBars insets so the header color extends under the status bar; elevation 0
      // leaves no shadow between the bar and the banner.
      TopAppBar(
        title = {
          Text(
            text = OriginLocalization.get(R.string.studentCardTitle, locale),
            color = colorResource(R.color.neutralWhite),
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontBody
          )
        },
        modifier = Modifier
          .grayscale(!studentCard.isValid()),
        windowInsets = WindowInsets.statusBars,
        navigationIcon = StudentCardComposables.backButton,
        backgroundColor = colorResource(studentCard.headerColor),
        contentColor = colorResource(R.color.neutralWhite),
        elevation = 0.dp
      )

      Column(
        modifier = Modifier
          .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // A fixed 325 dp height minus 60 dp top and bottom padding leaves 205 dp for content. The
        // clip comes before paint, so the cropped background image cannot draw past the row.
        Row(
          modifier = Modifier
            .grayscale(!studentCard.isValid())
            .background(colorResource(studentCard.mediaBackgroundColor))
            .clip(RectangleShape)
            .height(325.dp)
            .paint(
              painter = painterResource(studentCard.mediaBackgroundImageResource),
              alignment = Alignment.Center,
              contentScale = ContentScale.Crop
            )
            .padding(0.dp, 60.dp, 0.dp, 60.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // With no service column, this spacer and the next one split the free width evenly,
          // which centers the photo.
          Spacer(modifier = Modifier.weight(1.0f))
          // aspectRatio 0.75 is resolved against the 205 dp height, giving a photo about 154 dp
          // wide.
          Base64Image(
            base64String = studentCard.imageData,
            contentDescription = studentCard.firstName + " " + studentCard.lastName,
            modifier = Modifier
              .aspectRatio(0.75f)
              .clip(RoundedCornerShape(4.dp))
          )
          Spacer(modifier = Modifier.weight(1.0f))
          // Both the card flag and the services' own flag must be true, so a card with a services
          // object that reports none shows no column.
          if (studentCard.hasServices && studentCard.services.hasServices) {
            // At 205 dp high, a 1/3 ratio makes the column about 68 dp wide. Each square icon is
            // then about 68 dp tall, so three icons fill it; fewer icons are centered by the two
            // weighted spacers.
            Column(
              modifier = Modifier
                .aspectRatio(1f / 3f),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.CenterHorizontally
            ) {
              Spacer(modifier = Modifier.weight(1.0f))
              // Each entry in services is passed straight to painterResource, so it must be a
              // drawable resource id.
              for (service in studentCard.services.services) {
                Image(
                  painter = painterResource(id = service),
                  contentDescription = null,
                  modifier = Modifier
                    .aspectRatio(1.0f),
                  alignment = Alignment.Center,
                  contentScale = ContentScale.Crop
                )
              }
              Spacer(modifier = Modifier.weight(1.0f))
            }
            // A third weighted spacer, so photo and icon column get equal gaps before, between and
            // after them.
            Spacer(modifier = Modifier.weight(1.0f))
          }
        }

        // Overlaps the action row onto the details panel. The 80 dp row shifted up 40 dp straddles
        // the banner's bottom edge, and zIndex 2 over 1 draws it above the panel.
        Box(
          contentAlignment = Alignment.TopStart
        ) {
          Row(
            modifier = Modifier
              .absoluteOffset(y = (-40).dp)
              .height(80.dp)
              .padding(start = 16.dp)
              .zIndex(2.0f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Only opens the overlay; closing is handled solely by the backdrop's click handler.
            OriginFloatingActionButton(
              modifier = Modifier.grayscale(!studentCard.isValid()),
              onClick = {
                showQr = true
              },
              content = StudentCardComposables.qrCodeIcon
            )

            // The weighted spacer makes the row take the full width and pushes StatusIndicator to
            // the trailing edge.
            Spacer(modifier = Modifier.weight(1.0f))

            StatusIndicator(
              isValid = studentCard.isValid(),
              locale = locale
            )
          }

          // The 44 dp top padding clears the 40 dp lower half of the floating row plus 4 dp. The
          // bottom padding adds the navigation bar inset so the last text can scroll above it.
          // Because background comes before verticalScroll, the color fills the viewport while
          // padding applies to the scrolled content.
          Column(
            modifier = Modifier
              .fillMaxSize()
              .grayscale(!studentCard.isValid())
              .background(colorResource(studentCard.backgroundColor))
              .verticalScroll(rememberScrollState())
              .padding(
                start = 16.dp,
                top = 44.dp,
                end = 16.dp,
                bottom = 44.dp +
                  WindowInsets.navigationBars
                    .asPaddingValues()
                    .calculateBottomPadding()
              )
              .zIndex(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
          ) {
            Text(
              text = studentCard.firstName + " " + studentCard.lastName,
              modifier = Modifier
                .padding(vertical = 16.dp),
              color = colorResource(R.color.neutralBlackLight),
              fontSize = 20.sp,
              fontWeight = FontWeight.SemiBold,
              fontFamily = fontTitle
            )
            // Reuses the header's studentCardTitle string as a label under the name.
            BoxedText(
              text = OriginLocalization.get(R.string.studentCardTitle, locale),
              fontSize = 16.sp,
              fontWeight = FontWeight.Normal,
              fontFamily = fontBody,
              color = colorResource(R.color.neutralBlackLight),
              height = 24.dp
            )
            // The 80 dp height fits two 24 dp text lines and matches the 80 dp school image.
            Row(
              modifier = Modifier
                .height(80.dp),
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically
            ) {
              Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
              ) {
                BoxedText(
                  text = studentCard.getSchoolName(locale),
                  fontSize = 14.sp,
                  fontWeight = FontWeight.Medium,
                  fontFamily = fontBody,
                  color = colorResource(R.color.neutralBlackLight),
                  height = 24.dp
                )
                BoxedText(
                  text = OriginLocalization.get(R.string.studentCardHigherEducationStudent, locale),
                  fontSize = 14.sp,
                  fontWeight = FontWeight.Medium,
                  fontFamily = fontBody,
                  color = colorResource(R.color.neutralBlackLight),
                  height = 24.dp
                )
              }
              // The spacer exists only with the image, pushing it to the end of the row; without
              // it, the text column sits alone at the start.
              if (studentCard.hasSchoolImage) {
                Spacer(modifier = Modifier.weight(1.0f))
                Base64Image(
                  base64String = studentCard.schoolImageData,
                  contentDescription = studentCard.getSchoolName(locale),
                  modifier = Modifier
                    .size(80.dp)
                )
              }
            }
            BoxedText(
              text = OriginLocalization.get(R.string.studentCardBirthday, locale),
              fontSize = 12.sp,
              fontWeight = FontWeight.Medium,
              fontFamily = fontBody,
              color = colorResource(R.color.neutralGreyDark),
              letterSpacing = 0.5.sp,
              height = 16.dp,
              paddingTop = 16.dp,
              paddingBottom = 8.dp
            )
            // Looks up the formatter for this locale, applies it to the birthday and shows the
            // result via toString.
            BoxedText(
              text = Constants.Date.formatter.get(locale)!!.invoke(studentCard.birthday).toString(),
              fontSize = 16.sp,
              fontWeight = FontWeight.Normal,
              fontFamily = fontBody,
              color = colorResource(R.color.neutralBlackLight),
              height = 24.dp,
              paddingBottom = 16.dp
            )
            BoxedText(
              text = OriginLocalization.get(R.string.studentCardValidUntil, locale),
              fontSize = 12.sp,
              fontWeight = FontWeight.Medium,
              fontFamily = fontBody,
              color = colorResource(R.color.neutralGreyDark),
              letterSpacing = 0.5.sp,
              height = 16.dp,
              paddingTop = 16.dp,
              paddingBottom = 8.dp
            )
            // Unlike the other values, this one goes through AutoSizeText with a 0.5 minimum scale
            // factor against its 16 sp size, inside the same fixed 24 dp height.
            AutoSizeText(
              text = studentCard.getValidUntil(locale),
              minimumScaleFactor = 0.5f,
              fontSize = 16.sp,
              fontWeight = FontWeight.Normal,
              fontFamily = fontBody,
              color = colorResource(R.color.neutralBlackLight),
              height = 24.dp
            )
            // The instruction text has no fixed height and can wrap across several 20 sp lines.
            if (studentCard.hasValidUntilInstructions) {
              Text(
                text = studentCard.getValidUntilInstructions(locale),
                modifier = Modifier
                  .padding(0.dp, 8.dp, 0.dp, 0.dp),
                color = colorResource(R.color.neutralBlackLight),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = fontBody,
                lineHeight = 20.sp
              )
            }
            // Checks services.hasDisclaimer but not services.hasServices, so the disclaimer can
            // appear even when the banner shows no service icons.
            if (studentCard.hasServices) {
              if (studentCard.services.hasDisclaimer) {
                Text(
                  text = studentCard.services.getDisclaimer(locale),
                  modifier = Modifier
                    .padding(0.dp, 32.dp, 0.dp, 0.dp),
                  color = colorResource(R.color.neutralBlackLight),
                  fontSize = 12.sp,
                  fontWeight = FontWeight.Medium,
                  fontFamily = fontBody,
                  lineHeight = 20.sp
                )
              }
            }
          }
        }
      }
    }

    // Fades over the same 250 ms with Ease as the scale animation, so opacity and size change
    // together in both directions.
    AnimatedVisibility(
      visible = showQr,
      enter = fadeIn(
        tween(
          durationMillis = 250,
          delayMillis = 0,
          easing = Ease
        )
      ),
      exit = fadeOut(
        tween(
          durationMillis = 250,
          delayMillis = 0,
          easing = Ease
        )
      )
    ) {
      // The full-size box covers the screen while visible, so taps reach only its own handler. The
      // null indication with its own interaction source shows no ripple when it closes the
      // overlay.
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(
            color = Color.Black.copy(alpha = 0.4f)
          )
          .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null
          ) { showQr = false },
        contentAlignment = Alignment.Center
      ) {
        // Modifier order sets the layers: width capped at 480 dp, made square, a 48 dp margin,
        // then shadow, clip and white fill, then 14 dp of white around the image. At 480 dp this
        // gives a 384 dp white tile and a 356 dp code, all scaled together by qrCodeScale.
        QRCode(
          image = qrCodePainter,
          contentDescription = studentCard.id,
          modifier = Modifier
            .scale(qrCodeScale)
            .widthIn(0.dp, 480.dp)
            .aspectRatio(1.0f)
            .padding(48.dp)
            .shadow(5.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White)
            .padding(14.dp)
        )
      }
    }
  }
}
