package com.zenletor.gidea

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsMainScreenWithDefaultHint() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val input = activity.findViewById<EditText>(R.id.inputField)
        assertEquals(activity.getString(R.string.hint_input_field), input.hint.toString())
        listOf(
            R.id.encryptButton, R.id.decryptButton, R.id.clearButton, R.id.shareButton, R.id.supportButton,
            R.id.buttonOpen, R.id.buttonSave, R.id.photoButton, R.id.buttonZoom, R.id.togglePasswordVisibility,
            R.id.langPl, R.id.langEn, R.id.langDe, R.id.langEs
        ).forEach { assertTrue(activity.findViewById<View>(it).hasOnClickListeners()) }
    }
}
