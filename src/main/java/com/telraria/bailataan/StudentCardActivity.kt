package com.telraria.bailataan

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import com.telraria.bailataan.configuration.Enumerations
import com.telraria.bailataan.models.StudentCard

/**
 * Student card activity.
 *
 * <p>
 * Shows student card.
 * </p>
 */
class StudentCardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get locale and student card from intent.
        val locale = this.getLocale()
        val studentCard = this.getStudentCard()

        // Exit the activity on missing locale or student card, or when the student card image fails to load.
        if (locale == null || studentCard == null || !studentCard.loadImage()) {
            // Every exit path returns before setContent, so nothing is drawn for an incomplete
            // card.
            this.exit()
            return
        }

        // If the student card has a school image, exit the activity when it fails to load.
        if (studentCard.hasSchoolImage && !studentCard.loadSchoolImage()) {
            // A card without a school image skips this load and continues.
            this.exit()
            return
        }

        // Colours the status bar and navigation bar by student card type.
        this.handleStatusAndNavigationBars(studentCard)

        // Student card content.
        setContent { StudentCardContent(studentCard, locale) }
    }

    // Get locale from intent.
    private fun getLocale(): String? {
        // Null when the intent has no extras or no string under "locale".
        return this.intent.extras?.getString("locale")
    }

    // Get student card from intent.
    private fun getStudentCard(): StudentCard? {
        return when {
            // Above TIRAMISU the typed overload is used; at or below it, the untyped lookup.
            // Either yields null when there are no extras or no entry.
            SDK_INT > Build.VERSION_CODES.TIRAMISU -> this.intent.extras?.getParcelable("studentCard", StudentCard::class.java)
            else -> this.intent.extras?.getParcelable("studentCard")
        }
    }

    /**
     * Handles [Enumerations.StudentCardType.BLUE] aware Status and Navigation Bars below Android 15.
     *
     * @param studentCard the student card.
     */
    private fun handleStatusAndNavigationBars(studentCard: StudentCard) {
        // Android 15+: bar colours are left untouched.
        if (SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return

        // Status bar takes the dark student card colour.
        this.window.statusBarColor = when (studentCard.type) {
            // Any type other than BLUE falls back to the green palette.
            Enumerations.StudentCardType.BLUE -> ContextCompat.getColor(this, R.color.studentCardBlueDark)
            else -> ContextCompat.getColor(this, R.color.studentCardGreenDark)
        }

        // Navigation bar takes the lightest student card colour.
        this.window.navigationBarColor = when (studentCard.type) {
            Enumerations.StudentCardType.BLUE -> ContextCompat.getColor(this, R.color.studentCardBlueLightest)
            else -> ContextCompat.getColor(this, R.color.studentCardGreenLightest)
        }
    }

    /**
     * Exit this activity.
     *
     * <p>Returns as student card result intent false.</p>
     */
    private fun exit() {
        // Sets the student card result to false.
        this.setResult(Activity.RESULT_OK, Intent().putExtra("studentCardResult", false))
        // The result code stays RESULT_OK; the failure is signalled by the false extra alone.
        this.finish()
    }
}
