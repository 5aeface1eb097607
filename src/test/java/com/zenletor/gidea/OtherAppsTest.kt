/*
 * Tests MainActivity's exchanges with other apps by answering its outgoing intents through
 * Robolectric's shadows instead of real apps. Helpers build content URIs for files in the cache
 * directory and hand results back to the activity's pending request. Each test then checks the
 * request's action and extras and the bytes the activity loaded or wrote. The tests cover opening,
 * save-as with its file-name dialog, sharing out, receiving shares at start and while running, and
 * taking photos. They also cover the error toasts that appear when data, a supported type, a
 * permission or a result is missing.
 */
package com.zenletor.gidea

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The jobs that go through other apps: the tests play the picker, the document creator, the camera and the sender. */
@RunWith(RobolectricTestRunner::class)
class OtherAppsTest {

    /** FileProvider keeps its roots in a static cache, and each test here has its own cacheDir. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A document as another app's provider would offer it: a content URI with a display name. */
    private fun document(name: String, bytes: ByteArray): Uri {
        val context = RuntimeEnvironment.getApplication()
        // The file goes into the app's cache directory, which must be one of the provider's roots
        // or getUriForFile throws.
        val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
        // The authority has to match the app's declared provider; queries on the URI then report
        // the file name as its display name.
        return FileProvider.getUriForFile(context, "com.zenletor.gidea.fileprovider", file)
    }

    /**
     * Takes the activity's latest request made for a result and delivers the given result code and
     * data to it. It returns the request's intent so the test can check what was asked.
     */
    private fun MainActivity.answer(resultCode: Int, data: Intent?): Intent {
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, resultCode, data)
        return request.intent
    }

    @Test
    fun openReadsThePickedDocumentAndShowsItsName() {
        val app = launchApp()
        app.tap(R.id.buttonOpen)
        // The picked URI comes from FileProvider, so the activity can query its display name.
        val picker = app.answer(Activity.RESULT_OK, Intent().setData(document("letter.pdf", byteArrayOf(1, 2, 3))))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertArrayEquals(byteArrayOf(1, 2, 3), app.loadedData())
        assertEquals(app.getString(R.string.message_file_loaded, "letter.pdf"), app.hint())

        // A file: URI has no provider to name it, so the hint falls back to "unknown".
        val file = File(app.cacheDir, "plain").apply { writeBytes(byteArrayOf(4)) }
        app.tap(R.id.buttonOpen)
        app.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(app.getString(R.string.message_file_loaded, "unknown"), app.hint())
    }

    @Test
    fun saveAsWritesTheTypedTextToTheCreatedDocument() {
        val app = launchApp()
        app.type(R.id.inputField, "keep me")
        app.tap(R.id.buttonSave)
        // Save first shows a dialog asking for the file name, prefilled with the default
        // extension.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.editTextFileName)
        assertEquals(".gi", name.text.toString())
        // Choosing the extension opens a second list dialog; item 1 replaces the name with ".txt".
        dialog.findViewById<android.view.View>(R.id.textViewChooseExtension).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(".txt", name.text.toString())
        // Confirming with only an extension and no base name sets an error on the name field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Please enter file name", name.error.toString())

        name.setText("note.txt")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The test answers the create-document request with an empty file of that name, and the
        // activity writes into it.
        val target = document("note.txt", ByteArray(0))
        val creator = app.answer(Activity.RESULT_OK, Intent().setData(target))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, creator.action)
        assertEquals("note.txt", creator.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("keep me", app.contentResolver.openInputStream(target)!!.readBytes().decodeToString())
        // The argument 7 is the byte count of "keep me". A successful save clears the text and the
        // loaded data.
        assertEquals(app.getString(R.string.message_saved, 7), app.hint())
        assertEquals("", app.field(R.id.inputField).text.toString())
        assertNull(app.loadedData())
    }

    @Test
    fun shareOffersTheBytesThroughTheFileProvider() {
        val app = launchApp()
        app.type(R.id.inputField, "pass it on")
        app.tap(R.id.shareButton)
        // Share starts a chooser directly, not for a result, so launched() finds it.
        val chooser = app.launched()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zenletor.gidea.fileprovider", uri.authority)
        // The shared URI points to a file ending in .gi, and reading it back gives the typed
        // text's bytes.
        assertTrue(uri.path!!.endsWith(".gi"))
        assertEquals("pass it on", app.contentResolver.openInputStream(uri)!!.readBytes().decodeToString())
    }

    @Test
    fun receivedSharesAreLoadedAtStartAndWhileRunning() {
        // A plain-text share is loaded from EXTRA_TEXT as the text's UTF-8 bytes.
        val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")
        assertArrayEquals("shared words".toByteArray(), startApp(text).get().loadedData())

        // Image shares, like binary ones, are read from the URI in EXTRA_STREAM.
        val image = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, document("a.png", byteArrayOf(9, 8)))
        assertArrayEquals(byteArrayOf(9, 8), startApp(image).get().loadedData())

        val running = startApp()
        // newIntent hands a share to an activity that is already running, and the activity loads
        // it as well.
        running.newIntent(Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, document("b.gi", byteArrayOf(7))))
        assertArrayEquals(byteArrayOf(7), running.get().loadedData())
        // The argument 1 is the byte count of the received data.
        assertEquals(running.get().getString(R.string.received_binary_from_sharing, 1), running.get().hint())
    }

    @Test
    fun photoIsTakenAndLoadedAsJpg() {
        val app = launchApp()
        // Once the camera permission is granted, the tap goes straight to the capture request
        // without asking.
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        app.tap(R.id.photoButton)
        val request = shadowOf(app).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        // The activity supplies its own FileProvider URI for the camera to write into. The test
        // writes three bytes there, as a camera app would.
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.zenletor.gidea.fileprovider", output.authority)
        app.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(5, 6, 7)) }
        // RESULT_OK with no data intent is enough, since the photo is read back from the output
        // URI.
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, null)
        assertArrayEquals(byteArrayOf(5, 6, 7), app.loadedData())
        assertEquals(app.getString(R.string.message_photo_loaded, 3), app.hint())
        // After loading, the temporary photo_ file is gone from the cache directory.
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("photo_") })

        app.submit(R.id.encryptButton, null, "pw")
        // Encrypting a photo records ".jpg" as the prefix. substring(0, 10) covers the
        // four-character extension and the six-character marker.
        assertEquals(".jpg$MARKER", String(CryptoFast.decrypt(app.loadedData()!!, "pw")).substring(0, 10))
    }

    @Test
    fun failedJobsThroughOtherAppsShowTheirErrors() {
        val app = launchApp()
        // With nothing typed or loaded, Save and Share each toast their own error.
        app.tap(R.id.buttonSave)
        assertEquals(app.getString(R.string.error_no_data_to_save), ShadowToast.getTextOfLatestToast())
        app.tap(R.id.shareButton)
        assertEquals(app.getString(R.string.error_no_data_to_share), ShadowToast.getTextOfLatestToast())

        // A share with an unsupported MIME type starts a separate activity; the toast record is
        // static, so app can still read that message.
        startApp(Intent(Intent.ACTION_SEND).setType("application/pdf"))
        assertEquals(app.getString(R.string.unknown_shared_data_type, "application/pdf"), ShadowToast.getTextOfLatestToast())

        // Without the permission, tapping Photo requests CAMERA, and the test denies it by calling
        // the result callback itself.
        app.tap(R.id.photoButton)
        val asked = shadowOf(app).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.error_camera_permission_denied), ShadowToast.getTextOfLatestToast())

        // Once a rationale should be shown, a fresh activity toasts the requirement message and
        // still requests the permission.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val again = launchApp()
        again.tap(R.id.photoButton)
        assertEquals(app.getString(R.string.error_camera_permission_required), ShadowToast.getTextOfLatestToast())
        assertEquals(Manifest.permission.CAMERA, shadowOf(again).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        // A cancelled capture toasts an error and leaves no temporary photo file behind.
        app.tap(R.id.photoButton)
        app.answer(Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.error_photo_capture_cancelled), ShadowToast.getTextOfLatestToast())
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("photo_") })
    }
}
