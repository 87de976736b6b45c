/*
 * Compose and Robolectric tests of the student card. The page passes card JSON through
 * studentCard(); the app saves it to student_card.json, keeps a studentCardHash in preferences,
 * and starts StudentCardActivity for a result. card() builds that JSON with an overridable error,
 * validity end, disabled flag and type. pageShows() launches the app and hands it the card, and
 * cardScreen() opens the card screen from the returned intent. Other tests cover validity texts,
 * error replies to the page, offline reuse of the saved copy, rejecting a tampered copy, logout,
 * and parcel round trips.
 */
package com.telraria.bailataan

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Parcel
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telraria.bailataan.configuration.Enumerations
import com.telraria.bailataan.models.StudentCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/** Job 8 (student card) and job 9 (offline card). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudentCardTest {

    /**
     * An empty rule is used because ActivityScenario launches the screen; the rule only gives
     * Compose node queries and waitForIdle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * These are getters, so each access reads the current test's application context and files.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val cardFile: File get() = File(context.filesDir, "student_card.json")
    private val preferences get() = context.getSharedPreferences("OriginSharedPreferences", Context.MODE_PRIVATE)

    /**
     * The defaults describe a valid card. A null error is written as a JSON null, and an Int as a
     * number, e.g. error = 6 gives "error": 6. school is a JSON object encoded as a string, keyed
     * by language.
     */
    private fun card(error: Int? = null, validUntil: String = "2030-12-31T12:00:00Z", disabled: Boolean = false, type: Int = 2) = """
        { "id": "card-123", "type": $type, "error": $error, "validUntil": "$validUntil", "isDisabled": $disabled,
          "firstName": "Maija", "lastName": "Virtanen", "birthday": "2001-07-03T12:00:00Z",
          "school": "{\"fi\":\"Testausyliopisto\",\"en\":\"University of Testing\"}",
          "services": { "kela": true, "vr": false, "matkahuolto": true },
          "imageData": "$PHOTO", "schoolImageData": "$LOGO" }"""

    /** The page hands the card to a started app; returns the activity and the card screen's intent. */
    private fun pageShows(json: String, online: Boolean = true): Pair<OriginActivity, Intent?> {
        // Returns null as the intent when the app started no activity for a result, as happens for
        // bad JSON.
        TestApp.prepare(online)
        val activity = TestApp.launch(null).get()
        TestApp.loadedPage(activity).studentCard(json)
        return activity to shadowOf(activity).nextStartedActivityForResult?.intent
    }

    /** The card screen from its intent; the loading view's endless animation has stopped by then. */
    private fun cardScreen(intent: Intent): ActivityScenario<StudentCardActivity> {
        // Idles past the launching activity's loading view, then unpauses the choreographer so
        // Compose can draw frames before the screen is queried.
        TestApp.idleFor(1500)
        ShadowChoreographer.setPaused(false)
        return ActivityScenario.launch<StudentCardActivity>(intent).also { compose.waitForIdle() }
    }

    @Test
    fun validCardIsSavedAndShownWithItsQrCodeAndBackButton() {
        val (_, intent) = pageShows(card())
        assertTrue(cardFile.exists())
        assertTrue(preferences.contains("studentCardHash"))

        val scenario = cardScreen(intent!!)
        // The title text appears on two nodes.
        compose.onAllNodesWithText("Student card").assertCountEquals(2)
        for (text in listOf("Maija Virtanen", "University of Testing", "Higher education student", "3/7/2001",
                "Valid until 31/12/2030", "VALID", "Student discounts are not available from: rail travel")) {
            compose.onNodeWithText(text).assertExists()
        }

        compose.onNodeWithContentDescription("card-123").assertDoesNotExist()
        // The clickable nodes are taken by position: the second opens the QR view, whose content
        // description is the card id, and clicking the QR view closes it again. The first
        // clickable node is the back button, which finishes the activity.
        compose.onAllNodes(hasClickAction())[1].performClick()
        compose.onNodeWithContentDescription("card-123").assertExists()
        scenario.onActivity { screenshot(it, "target/student-card-qr.png") }
        compose.onNodeWithContentDescription("card-123").performClick()
        compose.onNodeWithContentDescription("card-123").assertDoesNotExist()

        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun invalidCardRemovesTheSavedCopyAndShowsItsErrorAndInstructions() {
        // A valid card is saved first, so the error card must remove an existing copy and hash
        // rather than just not write one.
        pageShows(card())
        val (_, intent) = pageShows(card(error = 6))
        assertFalse(cardFile.exists())
        assertFalse(preferences.contains("studentCardHash"))

        val scenario = cardScreen(intent!!)
        for (text in listOf("The membership fee has not been paid.", "Pay the membership fee to validate the card.", "INVALID")) {
            compose.onNodeWithText(text).assertExists()
        }
        scenario.onActivity { screenshot(it, "target/student-card-invalid.png") }
    }

    @Test
    fun validityTextsFollowErrorExpiryAndDisabled() {
        // Joins the validity line and its instructions for English, so each case is checked in one
        // assertion.
        fun texts(json: String) = StudentCard.fromJson(json).let { it.getValidUntil("en") + " / " + it.getValidUntilInstructions("en") }
        assertEquals("No valid study right was found. / Check your study right with your school.", texts(card(error = 1)))
        assertEquals("The study right is not active. / Register as attending with your school.", texts(card(error = 41)))
        assertEquals("The student card is not valid. / Contact your school for help.", texts(card(error = 99)))
        // A validUntil in the past gives the expired texts even with no error set.
        assertEquals("The student card has expired. / Renew the card to keep using it.", texts(card(validUntil = "2020-01-31T12:00:00Z")))
        assertEquals("The student card is disabled. / Contact support to enable the card.", texts(card(disabled = true)))
        // Adds a validUntilInstructions field before isDisabled, as a JSON string holding an
        // English text. Its {0} placeholder is filled with the card's validity date in the same
        // day/month/year form as the validity line.
        val valid = StudentCard.fromJson(card().replace("\"isDisabled\"", "\"validUntilInstructions\": \"{\\\"en\\\":\\\"Carry an ID until {0}\\\"}\", \"isDisabled\""))
        assertEquals("Carry an ID until 31/12/2030", valid.getValidUntilInstructions("en"))
        // Only services flagged true appear, in field order; the false one in the middle is
        // skipped.
        assertEquals(listOf(R.mipmap.kela, R.mipmap.matkahuolto), valid.services.services)
    }

    @Test
    fun unloadableCardImageOrBadJsonSendsStudentCardError() {
        val error = "origin.handleApplicationMessage('application:student:card:error');"
        val (activity, intent) = pageShows(card())
        // After saving, imageData holds a file path. Deleting that file makes the screen finish at
        // once, and its result, passed back to the launching activity, makes it send the page the
        // card error message.
        File(intent!!.getParcelableExtra("studentCard", StudentCard::class.java)!!.imageData).delete()
        val screen = Robolectric.buildActivity(StudentCardActivity::class.java, intent).setup().get()
        assertTrue(screen.isFinishing)
        shadowOf(activity).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(error, TestApp.lastMessage(activity))

        // Truncated JSON produces the same error message, without any card screen.
        val (other, _) = pageShows("{ \"id\": ")
        assertEquals(error, TestApp.lastMessage(other))
    }

    @Test
    fun offlineTheSavedCardIsOfferedWithItsHoursAndOpensFromTheCopy() {
        pageShows(card())
        TestApp.prepare(false)
        val activity = TestApp.launch(null).get()

        val dialog = TestApp.dialog()
        // The offline alert offers the saved copy and states how many hours it can still be shown.
        // The negative button opens it from the copy, without the page.
        assertEquals("Offline | No internet connection. Your saved student card can be shown for 47 more hours.", TestApp.text(dialog))
        TestApp.click(dialog, DialogInterface.BUTTON_NEGATIVE)
        cardScreen(shadowOf(activity).nextStartedActivityForResult.intent)
        compose.onNodeWithText("Maija Virtanen").assertExists()
    }

    @Test
    fun anEditedOrExpiredCopyIsNotOfferedAndIsCleared() {
        // expire rewrites the timestamp inside the stored hash to a past one. edit appends a space
        // to the saved file, so its contents no longer match the hash.
        val expire = { preferences.edit().putString("studentCardHash", preferences.getString("studentCardHash", null)!!
                .replace(Regex("\\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z"), "2020-01-01T00:00:00.000Z")).commit() }
        val edit = { cardFile.appendText(" ") }
        // For each kind of tampering, an offline launch shows only the plain offline alert, and by
        // the time its button is pressed both the file and the hash are gone.
        for (tamper in listOf(edit, expire)) {
            pageShows(card())
            tamper()
            TestApp.prepare(false)
            TestApp.launch(null)

            val dialog = TestApp.dialog()
            assertEquals("Offline | No internet connection. Check your connection and try again.", TestApp.text(dialog))
            TestApp.click(dialog, DialogInterface.BUTTON_POSITIVE)
            assertFalse(cardFile.exists())
            assertFalse(preferences.contains("studentCardHash"))
        }
    }

    @Test
    fun logoutRemovesTheSavedCardAndHash() {
        val (activity, _) = pageShows(card())
        TestApp.page(activity).logout()
        assertFalse(cardFile.exists())
        assertFalse(preferences.contains("studentCardHash"))
    }

    @Test
    fun parcelRoundTripAndMoshiReadingKeepTheCard() {
        // Type 2 reads as BLUE and type 3 as GREEN. The millisecond values are the card's
        // validUntil and birthday strings read as UTC instants.
        val blue = StudentCard.fromJson(card())
        val green = StudentCard.fromJson(card(type = 3, error = 6))
        assertEquals(Enumerations.StudentCardType.BLUE, blue.type)
        assertEquals(Enumerations.StudentCardType.GREEN, green.type)
        assertEquals(1924948800000L, blue.validUntil.time)
        assertEquals(994161600000L, blue.birthday.time)

        val parcel = Parcel.obtain()
        green.writeToParcel(parcel, 0)
        // The parcel is rewound to position 0, because reading starts at the current position,
        // which is after the written data.
        parcel.setDataPosition(0)
        val copy = StudentCard.CREATOR.createFromParcel(parcel)
        assertEquals(Enumerations.StudentCardType.GREEN, copy.type)
        assertEquals(listOf(green.id, green.error, green.validUntil, green.isDisabled, green.firstName, green.lastName,
                green.birthday, green.school, green.imageData, green.schoolImageData, green.validUntilInstructions),
            listOf(copy.id, copy.error, copy.validUntil, copy.isDisabled, copy.firstName, copy.lastName,
                copy.birthday, copy.school, copy.imageData, copy.schoolImageData, copy.validUntilInstructions))
        assertEquals(listOf(true, false, true), listOf(copy.services.kela, copy.services.vr, copy.services.matkahuolto))
        // A card with no validUntilInstructions in its JSON keeps the field null through the
        // parcel.
        assertNull(copy.validUntilInstructions)
    }

    /**
     * Draws the activity's decor view into a bitmap of the same size and writes it as PNG,
     * creating the parent directory first.
     */
    private fun screenshot(activity: Activity, path: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(path).apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Image data that card() places in the imageData and schoolImageData fields.
     */
    private companion object {
        const val PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAAECAIAAADETxJQAAAAEElEQVR42mOIqlgAQQx4WQBXzxFZvDu6ZQAAAABJRU5ErkJggg=="
        const val LOGO = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mM4YaMBRAwQCgAjXgSxhgLRkwAAAABJRU5ErkJggg=="
    }
}
