/*
 * Drives MainActivity through its buttons to check layered encryption and decryption. Each
 * encryption stores a layer whose plaintext is a prefix, then MARKER, then the data, and the
 * activity refuses a third layer. Decryption peels the outer layer first and shows its prefix as
 * the hint; the inner layer then gives back the original bytes. Typed Base64 is decoded and
 * decrypted directly, and each bad input leads to its own toast or hint.
 */
package com.zenletor.gidea

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Base64
import androidx.core.content.ContextCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EncryptDecryptTest {

    @Test
    fun typedTextIsEncryptedInTwoLayersAndAThirdIsRefused() {
        val app = launchApp()
        app.submit(R.id.encryptButton, "secret note", "inner")
        assertEquals(app.getString(R.string.message_encryption_complete_first_layer), app.hint())
        assertEquals("", app.field(R.id.pinField).text.toString())
        // From here on the loaded data holds the encrypted layer, not the typed text.
        val firstLayer = app.loadedData()!!
        // Typed text gets ".bin" as the prefix before the marker, so a later decryption has an
        // extension to report.
        assertEquals(".bin${MARKER}secret note", String(CryptoFast.decrypt(firstLayer, "inner")))

        app.submit(R.id.encryptButton, "Pet's name?", "outer")
        assertEquals(app.getString(R.string.message_encryption_complete_next_layer), app.hint())
        // The second layer wraps the first layer's ciphertext unchanged, with the typed helper
        // question as its prefix.
        assertArrayEquals("Pet's name?$MARKER".toByteArray() + firstLayer, CryptoFast.decrypt(app.loadedData()!!, "outer"))

        // No text is needed because the data is already loaded. Idling the main looper for 100 ms
        // lets any delayed hint update run before the check.
        app.submit(R.id.encryptButton, null, "third")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(app.getString(R.string.error_max_encryption_layers), app.hint())
    }

    @Test
    fun decryptGivesTheHelperQuestionThenTheOriginalBytes() {
        val app = launchApp()
        app.submit(R.id.encryptButton, "secret note", "inner")
        app.submit(R.id.encryptButton, "Pet's name?", "outer")
        // The outer password removes the outer layer and shows its prefix, the helper question, as
        // the hint.
        app.submit(R.id.decryptButton, null, "outer")
        assertEquals("Pet's name?", app.hint())

        app.submit(R.id.decryptButton, null, "inner")
        // The hint names the inner prefix without its dot, and only the bytes after the marker
        // stay loaded.
        assertEquals("Odszyfrowany plik to: bin", app.hint())
        assertArrayEquals("secret note".toByteArray(), app.loadedData())
    }

    @Test
    fun typedBase64WithNoMarkerIsShownAsTextAfterTheGreenPrefix() {
        val app = launchApp()
        // One layer, sent as unwrapped Base64, whose plaintext has no marker, so nothing is split
        // off as a prefix.
        app.submit(R.id.decryptButton, Base64.encodeToString(CryptoFast.encrypt("hello".toByteArray(), "pw"), Base64.NO_WRAP), "pw")
        val prefix = app.getString(R.string.decrypted_data_prefix)
        val shown = app.field(R.id.inputField).text
        assertEquals(prefix + "hello", shown.toString())
        // Only the prefix range carries a green ForegroundColorSpan; single() also fails if there
        // is more than one such span.
        val span = (shown as Spanned).getSpans(0, prefix.length, ForegroundColorSpan::class.java).single()
        assertEquals(ContextCompat.getColor(app, R.color.app_green), span.foregroundColor)
        assertEquals(app.getString(R.string.message_decryption_complete), app.hint())
    }

    @Test
    fun encryptAndDecryptRejectTheirErrors() {
        val app = launchApp()
        app.type(R.id.inputField, "text")
        app.tap(R.id.encryptButton)
        // Text is present but the password is empty, so both buttons toast the same error.
        assertEquals(app.getString(R.string.error_no_password), ShadowToast.getTextOfLatestToast())
        app.tap(R.id.decryptButton)
        assertEquals(app.getString(R.string.error_no_password), ShadowToast.getTextOfLatestToast())

        // Each case below has a password, so the toasts come from checks on the typed data.
        app.submit(R.id.decryptButton, "", "pw")
        assertEquals(app.getString(R.string.error_no_data_to_decrypt), ShadowToast.getTextOfLatestToast())

        app.submit(R.id.decryptButton, "not base64!", "pw")
        assertEquals(app.getString(R.string.error_invalid_base64), ShadowToast.getTextOfLatestToast())

        // Valid Base64 of only 27 bytes is rejected as too short.
        app.submit(R.id.decryptButton, Base64.encodeToString(ByteArray(27), Base64.NO_WRAP), "pw")
        assertEquals(app.getString(R.string.error_data_too_short), ShadowToast.getTextOfLatestToast())

        // A wrong password changes the hint and toasts a formatted message. The expected start is
        // built with an empty argument, so only that start is compared.
        app.submit(R.id.decryptButton, Base64.encodeToString(CryptoFast.encrypt("x".toByteArray(), "right"), Base64.NO_WRAP), "wrong")
        assertEquals(app.getString(R.string.hint_decryption_error_try_again), app.hint())
        val wrongPassword = app.getString(R.string.error_wrong_password_or_corrupted_data, "")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(wrongPassword))
    }
}
