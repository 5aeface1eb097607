/*
 * Launches MainActivity and checks that the input field starts with the default hint. It also
 * checks that all fourteen listed controls, the language buttons included, have click listeners.
 */
package com.zenletor.gidea

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsMainScreenWithDefaultHint() {
        val app = launchApp()
        assertEquals(app.getString(R.string.hint_input_field), app.hint())
        // hasOnClickListeners only shows that a listener is set, not what it does.
        listOf(
            R.id.encryptButton, R.id.decryptButton, R.id.clearButton, R.id.shareButton, R.id.supportButton,
            R.id.buttonOpen, R.id.buttonSave, R.id.photoButton, R.id.buttonZoom, R.id.togglePasswordVisibility,
            R.id.langPl, R.id.langEn, R.id.langDe, R.id.langEs
        ).forEach { assertTrue(app.findViewById<View>(it).hasOnClickListeners()) }
    }
}
