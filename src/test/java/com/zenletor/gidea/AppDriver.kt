package com.zenletor.gidea

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity's six-byte marker between a layer's prefix and its data, as text. */
const val MARKER = "\u001F_\u001F_\u001F_"

/** Starts MainActivity from the given intent, by default the manifest's launcher intent. */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

fun launchApp(): MainActivity = startApp().get()

fun MainActivity.field(id: Int): EditText = findViewById(id)

fun MainActivity.type(id: Int, text: String) = field(id).setText(text)

fun MainActivity.hint(): String = field(R.id.inputField).hint.toString()

fun MainActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** MainActivity.currentData, the loaded data. */
fun MainActivity.loadedData(): ByteArray? =
    MainActivity::class.java.getDeclaredField("currentData").apply { isAccessible = true }.get(this) as ByteArray?

fun MainActivity.launched(): Intent? = shadowOf(this).nextStartedActivity

/** Types the text (if any) and the password, then taps the button. */
fun MainActivity.submit(button: Int, text: String?, pin: String) {
    text?.let { type(R.id.inputField, it) }
    type(R.id.pinField, pin)
    tap(button)
}
