package com.zenletor.gidea

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity from the manifest's launcher intent, as the app's own start does. */
fun launchApp(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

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
