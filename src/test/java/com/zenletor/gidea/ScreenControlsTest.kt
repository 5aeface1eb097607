/*
 * Checks the screen's own controls through MainActivity. The eye button shows and hides the
 * password, zoom scales the input text, and the support button opens a page or reports that no
 * browser exists. Clear resets the text, password, data and layers, and the language buttons
 * recreate the screen in another language.
 */
package com.zenletor.gidea

import android.content.Intent
import android.net.Uri
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenControlsTest {

    @Test
    fun eyeShowsThePasswordThenHidesItWithTheAppsDots() {
        val app = launchApp()
        val pin = app.field(R.id.pinField)
        val eye = app.findViewById<ImageButton>(R.id.togglePasswordVisibility)
        // submit types "abc" and taps the eye, so the password becomes visible: there is no
        // transformation and the icon is the close icon.
        app.submit(R.id.togglePasswordVisibility, null, "abc")
        assertNull(pin.transformationMethod)
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, shadowOf(eye.drawable).createdFromResId)

        app.tap(R.id.togglePasswordVisibility)
        // Hiding again uses the app's PasswordTransformation, which masks each character with a
        // dot and keeps the cursor at the end.
        assertTrue(pin.transformationMethod is PasswordTransformation)
        assertEquals("•••", StringBuilder(pin.transformationMethod.getTransformation(pin.text, pin)).toString())
        assertEquals(android.R.drawable.ic_menu_view, shadowOf(eye.drawable).createdFromResId)
        assertEquals(3, pin.selectionStart)
    }

    @Test
    fun zoomMakesTheTextOneAndAHalfTimesLargerAndBack() {
        val app = launchApp()
        val input = app.field(R.id.inputField)
        val size = input.textSize
        app.tap(R.id.buttonZoom)
        // Each tap switches between the original size and 1.5 times it, compared within 0.01 px.
        assertEquals(size * 1.5f, input.textSize, 0.01f)
        app.tap(R.id.buttonZoom)
        assertEquals(size, input.textSize, 0.01f)
    }

    @Test
    fun supportOpensThePageInABrowserOrSaysThereIsNone() {
        val app = launchApp()
        app.tap(R.id.supportButton)
        val view = app.launched()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://cipher.example/index.html"), view.data)
        assertEquals(app.getString(R.string.message_support_redirect), app.hint())

        // checkActivities(true) makes Robolectric resolve intents; with no browser installed the
        // start fails and a toast appears instead.
        shadowOf(app.application).checkActivities(true)
        app.tap(R.id.supportButton)
        assertEquals(app.getString(R.string.error_no_browser_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearEmptiesTextPasswordDataAndLayers() {
        val app = launchApp()
        app.submit(R.id.encryptButton, "note", "pw")
        // Clear also drops the layer count, since an encryption afterwards reports a first layer
        // again.
        app.submit(R.id.clearButton, "question", "pw")
        assertEquals("", app.field(R.id.inputField).text.toString())
        assertEquals("", app.field(R.id.pinField).text.toString())
        assertNull(app.loadedData())
        app.tap(R.id.buttonSave)
        assertEquals(app.getString(R.string.error_no_data_to_save), ShadowToast.getTextOfLatestToast())

        app.submit(R.id.encryptButton, "again", "pw")
        assertEquals(app.getString(R.string.message_encryption_complete_first_layer), app.hint())
    }

    @Test
    fun languageButtonsRecreateTheScreenInThatLanguage() {
        val app = startApp()
        // app.get() is called again at each step instead of keeping one instance, as the language
        // buttons recreate the screen.
        app.get().tap(R.id.langPl)
        assertEquals("Wpisz tekst lub otwórz plik, a potem podaj hasło", app.get().hint())
        app.get().tap(R.id.langEn)
        assertEquals("Type text or open a file, then enter a password", app.get().hint())
    }
}
