/*
 * Runs a single-screen tool that loads bytes from typed text, a camera photo, a picked file or a
 * share intent, encrypts or decrypts them with a PIN through CryptoFast, and writes or shares the
 * result. All paths meet in `currentData`, the working byte buffer, and in two flags that count
 * encryption layers. Each layer is a header, then the separator bytes, then the payload: the first
 * layer's header is the file extension and the second's is the typed text. Decryption splits on
 * the first separator it finds, and that split decides whether the result is a file, an inner
 * layer or plain text. Loaders and clear methods reset the flags, the file name and the PIN field,
 * so they always start a new cycle together.
 */
package com.zenletor.gidea

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Tag for every log call in this activity, so one logcat filter shows all of its messages.
     */
    private val LOG_TAG = "CipherApp"
    private lateinit var inputField: EditText
    private lateinit var pinField: EditText
    private lateinit var encryptButton: Button
    private lateinit var decryptButton: Button
    private lateinit var clearButton: Button
    private lateinit var shareButton: Button
    private lateinit var supportButton: Button
    private lateinit var buttonOpen: Button
    private lateinit var buttonSave: Button
    private lateinit var adBanner: TextView
    private lateinit var photoButton: Button
    private lateinit var buttonZoom: Button

    private var isPasswordVisible: Boolean = false
    private val customPasswordTransformationMethod = PasswordTransformation()
    /**
     * True once `currentData` holds a single encrypted layer. The next encryptData then builds a
     * second layer from the typed text instead of the file extension.
     */
    private var isFirstEncryptionDone = false
    /**
     * True after the second layer. encryptData refuses further layers while it is set, and every
     * loader or decryption resets it.
     */
    private var isSecondEncryptionDone = false
    /**
     * Working buffer that every feature reads and replaces: loaded input, encrypted output, or the
     * result of a decryption. A null or empty value makes encrypt, save and share fall back to the
     * text typed in `inputField`.
     */
    private var currentData: ByteArray? = null
    /**
     * Content URI of the temporary photo file. takePhoto sets it before launching the camera, and
     * the result callback reads it, then deletes it and sets it back to null.
     */
    private var currentPhotoUri: Uri? = null
    /**
     * Name whose extension becomes the first-layer header. When it is null,
     * getFileExtensionOrDefault falls back to ".bin".
     */
    private var currentFileName: String? = null
    private var isZoomedIn = false
    /**
     * Text size of `inputField` in pixels, taken in onCreate, so the zoom toggle can scale from it
     * and go back to it.
     */
    private var defaultTextSize: Float = 0f

    /**
     * A getter rather than a stored value, so the string is read again on each use and follows the
     * language set by setLocale after recreate().
     */
    private val MAIN_INPUT_HINT: String
        get() = getString(R.string.hint_input_field)

    private val HINT_INPUT_HINT: String
        get() = getString(R.string.hint_helper_question)

    /**
     * Marker placed between a layer's header and its payload. findSeparator looks for the first
     * match of these exact bytes.
     */
    private val HELPER_QUESTION_SEPARATOR_BYTES: ByteArray = byteArrayOf(0x1F, 0x5F, 0x1F, 0x5F, 0x1F, 0x5F)
    /**
     * Used by decodeBytesToText as 100 × 1024 = 102400 bytes. Any decrypted result larger than
     * that is not shown as text.
     */
    private val MAX_DISPLAY_SIZE_KB = 100

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the activity reaches STARTED. If permission is granted the camera starts right away,
     * otherwise only an error is shown.
     */
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                takePhoto()
            } else {
                showError(getString(R.string.error_camera_permission_denied))
            }
        }

    /**
     * Called when the camera returns. It reads the file at `currentPhotoUri`, which takePhoto set,
     * and loads its bytes as new plaintext.
     */
    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
            val uri = currentPhotoUri
            if (success && uri != null) {
                try {
                    contentResolver.openInputStream(uri)?.use { input ->
                        val bytes = input.readBytes()
                        inputField.setText("")
                        inputField.hint = MAIN_INPUT_HINT
                        pinField.text.clear()
                        currentData = bytes
                        isFirstEncryptionDone = false
                        isSecondEncryptionDone = false
                        currentFileName = "photo.jpg"
                        // Replaces the main hint set a few lines above, so the user sees the
                        // photo's byte count. The name "photo.jpg" makes the first layer's header
                        // ".jpg".
                        inputField.hint = getString(R.string.message_photo_loaded, bytes.size)
                        Log.d(LOG_TAG, getString(R.string.message_photo_loaded, bytes.size))
                    }
                } catch (e: Exception) {
                    showError(getString(R.string.error_photo_loading, e.message.toString()))
                    Log.e(LOG_TAG, "Photo loading error: ${e.message}", e)
                    // A failed read leaves no usable data, so the buffer and the layer state go
                    // back to their start values.
                    currentData = null
                    pinField.text.clear()
                    isFirstEncryptionDone = false
                    isSecondEncryptionDone = false
                    currentFileName = null
                } finally {
                    // Runs on success and on failure, so the temporary capture never outlives this
                    // callback. The bytes have already been copied into `currentData`.
                    contentResolver.delete(uri, null, null)
                    currentPhotoUri = null
                    hideKeyboard()
                }
            } else {
                // When the user cancels, the camera may still have created the file, so it is
                // deleted if its URI is known.
                uri?.let { contentResolver.delete(it, null, null) }
                currentPhotoUri = null
                hideKeyboard()
                pinField.text.clear()
                showError(getString(R.string.error_photo_capture_cancelled))
                Log.w(LOG_TAG, "Photo capture cancelled or failed for URI: $uri")
            }
        }

    /**
     * Result of the ACTION_GET_CONTENT picker. A successful read replaces `currentData` and starts
     * a new encryption cycle.
     */
    private val openLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let { fileUri ->
                    try {
                        contentResolver.openInputStream(fileUri)?.use { input ->
                            val bytes = input.readBytes()
                            inputField.setText("")
                            inputField.hint = MAIN_INPUT_HINT
                            pinField.text.clear()
                            currentData = bytes
                            isFirstEncryptionDone = false
                            isSecondEncryptionDone = false
                            // The display name feeds getFileExtensionOrDefault. For example,
                            // "notes.txt" becomes the header ".txt".
                            val fileName = getFileName(fileUri)
                            currentFileName = fileName
                            inputField.hint = getString(R.string.message_file_loaded, fileName)
                            Log.d(LOG_TAG, getString(R.string.message_file_loaded, fileName))
                        }
                    } catch (e: Exception) {
                        showError(getString(R.string.error_file_loading, e.message.toString()))
                        Log.e(LOG_TAG, "File loading error: ${e.message}", e)
                        currentData = null
                        pinField.text.clear()
                        isFirstEncryptionDone = false
                        isSecondEncryptionDone = false
                        currentFileName = null
                    } finally {
                        hideKeyboard()
                    }
                }
            } else {
                hideKeyboard()
                pinField.text.clear()
            }
        }

    /**
     * Result of ACTION_CREATE_DOCUMENT. It writes `currentData`, which showSaveDialog filled
     * before launching, to the URI the user chose.
     */
    private val saveLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let { fileUri ->
                    val dataToSave = currentData ?: ByteArray(0)
                    if (dataToSave.isEmpty()) {
                        showError(getString(R.string.error_no_data_to_save))
                        Log.w(LOG_TAG, "Attempted to save empty data.")
                        return@registerForActivityResult
                    }
                    try {
                        contentResolver.openOutputStream(fileUri)?.use { outputStream ->
                            outputStream.write(dataToSave)
                        }
                        val message = getString(R.string.message_saved, dataToSave.size)
                        inputField.hint = message
                        Log.d(LOG_TAG, message)
                    } catch (e: Exception) {
                        showError(getString(R.string.error_save, e.message.toString()))
                        Log.e(LOG_TAG, "Save error: ${e.message}", e)
                    } finally {
                        // Fields and data are cleared after every save attempt, whether the write
                        // succeeded or not; the hint keeps the count or the error.
                        val resultHint = inputField.hint
                        clearAllFields()
                        hideKeyboard()
                        inputField.hint = resultHint
                    }
                }
            } else {
                // If the user cancels the save, the screen is reset and the loaded data is
                // dropped, the same as after a save attempt.
                hideKeyboard()
                clearAllFields()
                inputField.hint = MAIN_INPUT_HINT
            }
        }

    /**
     * Binds the views and wires each button to its handler. It then handles the launch intent, in
     * case the activity was opened from a share.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        inputField = findViewById(R.id.inputField)
        pinField = findViewById(R.id.pinField)
        encryptButton = findViewById(R.id.encryptButton)
        decryptButton = findViewById(R.id.decryptButton)
        clearButton = findViewById(R.id.clearButton)
        shareButton = findViewById(R.id.shareButton)
        supportButton = findViewById(R.id.supportButton)
        buttonOpen = findViewById(R.id.buttonOpen)
        buttonSave = findViewById(R.id.buttonSave)
        adBanner = findViewById(R.id.adBanner)
        photoButton = findViewById(R.id.photoButton)
        buttonZoom = findViewById(R.id.buttonZoom)

        // `textSize` is in pixels, which is why the zoom handler sets sizes with COMPLEX_UNIT_PX.
        defaultTextSize = inputField.textSize

        encryptButton.setOnClickListener { encryptData() }
        decryptButton.setOnClickListener { decryptData() }
        clearButton.setOnClickListener { clearAllFields() }
        shareButton.setOnClickListener { shareData() }
        supportButton.setOnClickListener { supportMe() }
        buttonOpen.setOnClickListener { openFile() }
        buttonSave.setOnClickListener { showSaveDialog() }
        // Starts the camera directly if permission is held. If the system says a rationale is due,
        // an error is shown first and the request is still made. Otherwise it only asks.
        photoButton.setOnClickListener {
            when {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED -> takePhoto()
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                    showError(getString(R.string.error_camera_permission_required))
                    requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
                else -> requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        findViewById<ImageButton>(R.id.togglePasswordVisibility)
            .setOnClickListener { togglePasswordVisibility() }

        // Switches between two sizes. For example, a default of 42 px becomes 63 px, and the next
        // press returns it to 42 px.
        buttonZoom.setOnClickListener {
            if (isZoomedIn) {
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize)
            } else {
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * 1.5f)
            }
            isZoomedIn = !isZoomedIn
        }

        // Przyciski językowe
        findViewById<ImageButton>(R.id.langPl).setOnClickListener { setLocale("pl") }
        findViewById<ImageButton>(R.id.langEn).setOnClickListener { setLocale("en") }
        findViewById<ImageButton>(R.id.langDe).setOnClickListener { setLocale("de") }
        findViewById<ImageButton>(R.id.langEs).setOnClickListener { setLocale("es") }


        // Loads shared content if the activity was opened through ACTION_SEND.
        handleShareIntent(intent)
        // Runs after handleShareIntent, so any hint that call set is replaced by the main hint,
        // while its toast is still shown.
        inputField.hint = getString(R.string.hint_input_field)
    }

    /**
     * setIntent makes `intent` return the newest intent. Shared data is then loaded from it in the
     * same way as in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleShareIntent(intent)
    }

    /**
     * A null transformation method shows the PIN as plain text. Restoring the custom
     * transformation masks it again, and the button icon changes to match.
     */
    private fun togglePasswordVisibility() {
        isPasswordVisible = !isPasswordVisible
        val button = findViewById<ImageButton>(R.id.togglePasswordVisibility)
        if (isPasswordVisible) {
            pinField.transformationMethod = null
            button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        } else {
            pinField.transformationMethod = customPasswordTransformationMethod
            button.setImageResource(android.R.drawable.ic_menu_view)
        }
        // Puts the cursor at the end of the PIN after the display changes.
        pinField.setSelection(pinField.text.length)
    }

    /**
     * Creates an empty temporary .jpg file in cacheDir and gives the camera a FileProvider URI to
     * write into. An exception from either step is caught and shown, and the camera is not
     * launched.
     */
    private fun takePhoto() {
        try {
            val photoFile = File.createTempFile("photo_${System.currentTimeMillis()}", ".jpg", cacheDir)
            val photoURI: Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
            currentPhotoUri = photoURI
            takePhotoLauncher.launch(photoURI)
        } catch (e: Exception) {
            showError(getString(R.string.error_preparing_photo, e.message.toString()))
            Log.e(LOG_TAG, "Błąd przygotowania zdjęcia: ${e.message}", e)
        }
    }

    /**
     * Opens the system picker for any openable content. The result arrives in openLauncher.
     */
    private fun openFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        openLauncher.launch(intent)
    }

    /**
     * Asks the content resolver for DISPLAY_NAME, but only for "content" URIs. Any other scheme,
     * an empty cursor or a missing column gives "unknown", which has no dot, so its extension
     * header is "".
     */
    private fun getFileName(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        result = it.getString(nameIndex)
                    }
                }
            }
        }
        return result ?: "unknown"
    }

    /**
     * Picks what to save: a non-empty `currentData` first, then the typed text as UTF-8. It stores
     * that choice in `currentData` because saveLauncher writes only that field.
     */
    private fun showSaveDialog() {
        val dataToSave = currentData?.takeIf { it.isNotEmpty() } ?: run {
            if (inputField.text.isNotEmpty()) {
                inputField.text.toString().toByteArray(Charset.forName("UTF-8"))
            } else {
                null
            }
        }

        if (dataToSave == null || dataToSave.isEmpty()) {
            showError(getString(R.string.error_no_data_to_save))
            pinField.text.clear()
            Log.w(LOG_TAG, "Attempted to save empty data.")
            return
        }

        currentData = dataToSave

        // Logika dialogu zapisu
        val dialog = SaveDataDialog.create(this) { selectedFileName ->
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_TITLE, selectedFileName)
            }
            saveLauncher.launch(intent)
        }
        dialog.show()
    }

    /**
     * Opens a web page in a browser. If no app can handle ACTION_VIEW, startActivity throws, and
     * the catch reports that no browser was found.
     */
    private fun supportMe() {
        val url = "https://cipher.example/index.html"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(intent)
            showToastAndSetHint(getString(R.string.message_support_redirect))
            Log.d(LOG_TAG, "Redirecting to cipher.example page.")
        } catch (e: Exception) {
            showError(getString(R.string.error_no_browser_found))
            Log.e(LOG_TAG, "Error: No browser application found.", e)
        }
    }

    /**
     * Chooses bytes the same way as showSaveDialog. It writes them to a new file in cacheDir and
     * sends that file as an octet-stream through a FileProvider URI.
     */
    private fun shareData() {
        val dataToShare = currentData?.takeIf { it.isNotEmpty() } ?: run {
            if (inputField.text.isNotEmpty()) {
                inputField.text.toString().toByteArray(Charset.forName("UTF-8"))
            } else {
                null
            }
        }

        if (dataToShare == null || dataToShare.isEmpty()) {
            showError(getString(R.string.error_no_data_to_share))
            hideKeyboard()
            pinField.text.clear()
            Log.w(LOG_TAG, "Attempted to share empty data.")
            return
        }

        try {
            // LOGIKA WYSYŁANIA BINARKI
            val shareFileName = "cipher_share_${System.currentTimeMillis()}.gi"
            val shareFile = File(cacheDir, shareFileName)
            // Each share writes a new file whose name includes the current time, so an earlier
            // share's file is not overwritten.
            shareFile.writeBytes(dataToShare)

            val uri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.fileprovider",
                shareFile
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app open the FileProvider URI, which it could not reach
                // otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)))

            val message = getString(R.string.message_shared, dataToShare.size)
            inputField.hint = message
            Log.d(LOG_TAG, message)

        } catch (e: Exception) {
            showError(getString(R.string.error_share, e.message.toString()))
            Log.e(LOG_TAG, "Share error: ${e.message}", e)
        } finally {
            // Runs after the chooser has been started, so the working data is cleared whether the
            // share went out or failed. The receiver reads the file in cacheDir, not
            // `currentData`.
            clearAllFields()
            hideKeyboard()
            inputField.hint = MAIN_INPUT_HINT
        }
    }

    /**
     * Reports an error three ways: a long toast, the hint with the error prefix, and the log.
     */
    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        inputField.hint = getString(R.string.error_prefix, message)
        Log.e(LOG_TAG, "Error: $message")
    }

    private fun showToastAndSetHint(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        inputField.hint = message
        Log.d(LOG_TAG, message)
    }

    /**
     * Resets the text, the PIN, the layer flags and the file name, but keeps `currentData`.
     */
    private fun clearInputFields() {
        inputField.text.clear()
        pinField.text.clear()
        isFirstEncryptionDone = false
        isSecondEncryptionDone = false
        inputField.hint = MAIN_INPUT_HINT
        currentFileName = null
    }

    /**
     * clearInputFields plus dropping `currentData`. After this call, encrypt, save and share can
     * only use newly typed text.
     */
    private fun clearAllFields() {
        clearInputFields()
        currentData = null
        inputField.hint = MAIN_INPUT_HINT
        currentFileName = null
    }

    /**
     * Posted 100 ms later on the main looper, so it runs after the current click handling. It
     * hides the keyboard for whichever view has focus, then clears focus from both fields.
     */
    private fun hideKeyboard() {
        Handler(Looper.getMainLooper()).postDelayed({
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            currentFocus?.let { view ->
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            pinField.windowToken?.let { imm.hideSoftInputFromWindow(it, 0) }
            inputField.windowToken?.let { imm.hideSoftInputFromWindow(it, 0) }
            inputField.clearFocus()
            pinField.clearFocus()
        }, 100)
    }

    /**
     * Turns decrypted bytes into text to display, or into a message when they are not shown. Input
     * over 102400 bytes is rejected before any decoding.
     */
    private fun decodeBytesToText(bytes: ByteArray): String {
        // Limit 100 KB (102400 bajtów)
        if (bytes.size > MAX_DISPLAY_SIZE_KB * 1024) {
            return getString(R.string.text_not_plain_too_large)
        }
        return try {
            val decoded = String(bytes, Charset.forName("UTF-8"))
            if (decoded.isNotBlank() && decoded.all { !it.isISOControl() || it == '\n' || it == '\r' || it == '\t' }) {
                decoded
            } else {
                getString(R.string.text_not_plain_too_large)
            }
        } catch (e: Exception) {
            getString(R.string.error_decoding_not_text)
        }
    }

    /**
     * Handles only ACTION_SEND. Plain text, images and octet-stream each replace `currentData` and
     * reset the layer state. Any other type is reported as an error, and other actions are only
     * logged.
     */
    private fun handleShareIntent(intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            Intent.ACTION_SEND -> {
                if (intent.type == "text/plain") {
                    intent.getStringExtra(Intent.EXTRA_TEXT)?.let { receivedText ->
                        currentData = receivedText.toByteArray(Charset.forName("UTF-8"))
                        inputField.setText(receivedText)
                        inputField.hint = getString(R.string.received_text_from_sharing)
                        pinField.text.clear()
                        isFirstEncryptionDone = false
                        isSecondEncryptionDone = false
                        currentFileName = null
                        Log.d(LOG_TAG, "Received text from sharing: ${receivedText.length} chars")
                        showToastAndSetHint(getString(R.string.received_text_from_sharing))
                    }
                } else if (intent.type?.startsWith("image/") == true) {
                    val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    imageUri?.let { uri ->
                        try {
                            contentResolver.openInputStream(uri)?.use { input ->
                                val bytes = input.readBytes()
                                currentData = bytes
                                inputField.setText("")
                                inputField.hint = getString(R.string.received_image_from_sharing, bytes.size)
                                pinField.text.clear()
                                isFirstEncryptionDone = false
                                isSecondEncryptionDone = false
                                // This fixed name makes the first layer's header ".bin".
                                currentFileName = "shared_image.bin"
                                Log.d(LOG_TAG, "Received image from sharing, URI: $uri, size: ${bytes.size} bytes")
                                showToastAndSetHint(getString(R.string.received_image_from_sharing, bytes.size))
                            }
                        } catch (e: Exception) {
                            inputField.setText("")
                            inputField.hint = getString(R.string.error_receiving_image, e.message.toString())
                            pinField.text.clear()
                            Log.e(LOG_TAG, "Error receiving image: ${e.message}", e)
                            showError(getString(R.string.error_receiving_image, e.message.toString()))
                        }
                    }
                } else if (intent.type == "application/octet-stream") {
                    // This is the type shareData sends, so a file shared from this app can be
                    // opened here for decryption.
                    val sharedUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

                    sharedUri?.let { uri ->
                        try {
                            contentResolver.openInputStream(uri)?.use { input ->
                                val bytes = input.readBytes()
                                currentData = bytes
                                inputField.setText("")
                                inputField.hint = getString(R.string.received_binary_from_sharing, bytes.size)
                                pinField.text.clear()
                                isFirstEncryptionDone = false
                                isSecondEncryptionDone = false
                                // Keeps the sender's display name, so its extension becomes the
                                // header on the next encryption.
                                currentFileName = getFileName(uri)
                                Log.d(LOG_TAG, "Received ${bytes.size} bytes from sharing.")
                                showToastAndSetHint(getString(R.string.received_binary_from_sharing, bytes.size))
                            }
                        } catch (e: Exception) {
                            inputField.setText("")
                            inputField.hint = getString(R.string.error_receiving_data, e.message.toString())
                            pinField.text.clear()
                            Log.e(LOG_TAG, "Error receiving data: ${e.message}", e)
                            showError(getString(R.string.error_receiving_data, e.message.toString()))
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Unknown shared data type: ${intent.type}")
                    showError(getString(R.string.unknown_shared_data_type, intent.type.toString()))
                }
            }
            else -> Log.d(LOG_TAG, "Activity started with action: ${intent.action}")
        }
    }

    /**
     * Adds one layer per call, up to two. The first layer wraps `currentData` with the extension
     * header and the second wraps it with the typed text. The PIN is trimmed and must not be
     * empty.
     */
    private fun encryptData() {
        val pin = pinField.text.toString().trim()
        if (pin.isEmpty()) {
            showError(getString(R.string.error_no_password))
            pinField.text.clear()
            hideKeyboard()
            return
        }

        // After two layers nothing is encrypted. The field reset is posted 100 ms later on the
        // main looper.
        if (isSecondEncryptionDone) {
            Handler(Looper.getMainLooper()).postDelayed({
                inputField.setText("")
                inputField.hint = getString(R.string.error_max_encryption_layers)
                pinField.text.clear()
            }, 100)
            return
        }

        hideKeyboard()

        try {
            val text = inputField.text.toString()
            // Example: with `currentFileName` "photo.jpg" and 1000 bytes of data, the buffer is 4
            // + separator length + 1000 bytes, holding ".jpg", the separator, then the photo.
            val bytesToEncrypt = if (!isFirstEncryptionDone) {
                val ext = getFileExtensionOrDefault()
                // With nothing loaded, the typed text is taken as UTF-8. With neither, the !!
                // throws inside the try, and the catch clears all fields.
                if (currentData == null && text.isNotEmpty()) currentData = text.toByteArray(Charset.forName("UTF-8"))
                ByteBuffer.allocate(ext.toByteArray().size + HELPER_QUESTION_SEPARATOR_BYTES.size + currentData!!.size)
                    .put(ext.toByteArray())
                    .put(HELPER_QUESTION_SEPARATOR_BYTES)
                    .put(currentData!!)
                    .array()
            } else {
                if (isSecondEncryptionDone) {
                    showError(getString(R.string.error_max_encryption_layers))
                    return
                } else {
                    // Second layer: the typed text is the header and the first layer's ciphertext
                    // is the payload. For example, typing "pet?" adds 4 bytes plus the separator
                    // in front.
                    ByteBuffer.allocate(text.toByteArray().size + HELPER_QUESTION_SEPARATOR_BYTES.size + currentData!!.size)
                        .put(text.toByteArray())
                        .put(HELPER_QUESTION_SEPARATOR_BYTES)
                        .put(currentData!!)
                        .array()
                }
            }

            val startTime = System.nanoTime()
            val encryptedBytes = CryptoFast.encrypt(bytesToEncrypt, pin)
            val endTime = System.nanoTime()
            // Nanoseconds become seconds. For example, 250,000,000 ns gives 0.25.
            val encryptionTimeSeconds = (endTime - startTime) / 1_000_000_000.0

            val message = getString(R.string.message_encrypt_time_bytes, encryptionTimeSeconds, encryptedBytes.size)
            Log.d(LOG_TAG, message)

            currentData = encryptedBytes

            pinField.text.clear()
            inputField.setText("")
            // Replaced right below by the layer-complete hint, so only the log keeps the timing
            // and size text.
            inputField.hint = message

            // The flags move from none to first and from first to second. This order decides which
            // header the next call builds.
            if (!isFirstEncryptionDone) {
                inputField.hint = getString(R.string.message_encryption_complete_first_layer)
                isFirstEncryptionDone = true
            } else {
                inputField.hint = getString(R.string.message_encryption_complete_next_layer)
                isSecondEncryptionDone = true
            }

        } catch (e: Exception) {
            inputField.hint = getString(R.string.error_encryption, e.message.toString())
            Log.e(LOG_TAG, "Encryption error: ${e.message}", e)
            clearAllFields()
        }
    }

    /**
     * Examples: "photo.jpg" gives ".jpg", "archive.tar.gz" gives ".gz", "README" gives "", and a
     * null name gives ".bin".
     */
    private fun getFileExtensionOrDefault(): String {
        return currentFileName?.let { fileName ->
            val ext = fileName.substringAfterLast('.', "")
            if (ext.isNotEmpty()) ".$ext" else ""
        } ?: ".bin"
    }

    /**
     * Plain search from the left that returns the index of the first full match, or -1. When
     * `data` is shorter than the separator, the range is empty and the result is -1.
     */
    private fun findSeparator(data: ByteArray): Int {
        val separatorLength = HELPER_QUESTION_SEPARATOR_BYTES.size
        for (i in 0..data.size - separatorLength) {
            var match = true
            for (j in 0 until separatorLength) {
                if (data[i + j] != HELPER_QUESTION_SEPARATOR_BYTES[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
        return -1
    }

    /**
     * Removes one layer. The split on the separator decides what comes next: an extension header
     * restores a file, another header exposes the next encrypted layer, and no separator means the
     * result is shown as text.
     */
    private fun decryptData() {
        hideKeyboard()
        val pin = pinField.text.toString().trim()
        if (pin.isEmpty()) {
            showError(getString(R.string.error_no_password))
            pinField.text.clear()
            return
        }

        // If nothing is loaded, the typed text is read as Base64 without line wrapping. If
        // decoding fails, the error is reported and the state is cleared.
        if (currentData == null || currentData!!.isEmpty()) {
            val encryptedInput = inputField.text.toString()
            if (encryptedInput.isEmpty()) {
                showError(getString(R.string.error_no_data_to_decrypt))
                pinField.text.clear()
                return
            }
            try {
                currentData = Base64.decode(encryptedInput, Base64.NO_WRAP)
                inputField.setText("")
                inputField.hint = MAIN_INPUT_HINT
            } catch (e: IllegalArgumentException) {
                showError(getString(R.string.error_invalid_base64))
                Log.e(LOG_TAG, "Base64 decode error: ${e.message}", e)
                clearAllFields()
                return
            }
        }

        // Input under 28 bytes is rejected before CryptoFast.decrypt is called.
        if (currentData!!.size < 16 + 12) {
            showError(getString(R.string.error_data_too_short))
            Log.e(LOG_TAG, "Decryption error: Data too short for salt and nonce.")
            clearAllFields()
            return
        }

        try {
            val decryptedBytes = CryptoFast.decrypt(currentData!!, pin)

            // Only the first separator counts. Any later match belongs to the payload and stays in
            // it.
            val separatorIndex = findSeparator(decryptedBytes)

            if (separatorIndex != -1) {
                val firstPart = decryptedBytes.copyOfRange(0, separatorIndex)
                val secondPart = decryptedBytes.copyOfRange(separatorIndex + HELPER_QUESTION_SEPARATOR_BYTES.size, decryptedBytes.size)

                val firstPartStr = String(firstPart, Charset.forName("UTF-8"))

                // A header like ".jpg", starting with a dot and without spaces, is read as a file
                // extension. The payload is the original file, so the layer state goes back to
                // none.
                if (firstPartStr.startsWith(".") && !firstPartStr.contains(" ")) {
                    val extensionWithoutDot = firstPartStr.substring(1)
                    val questionText = "Odszyfrowany plik to: $extensionWithoutDot"
                    inputField.setText("")
                    inputField.hint = questionText

                    currentData = secondPart
                    isFirstEncryptionDone = false
                    isSecondEncryptionDone = false
                    // Stores the extension without its dot, for example "jpg".
                    currentFileName = firstPartStr.substring(1)

                } else {
                    inputField.setText("")
                    inputField.hint = firstPartStr

                    currentData = secondPart
                    isFirstEncryptionDone = true
                    isSecondEncryptionDone = false
                    currentFileName = null
                }

            } else {
                // Logika dla oryginalnego pliku (tekst/obraz)
                val textToShow = decodeBytesToText(decryptedBytes)

                val hintText = getString(R.string.decrypted_data_prefix)
                val colorPartString = SpannableStringBuilder(hintText)

                val brightGreen = ContextCompat.getColor(this, R.color.app_green)
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended at the end outside the span, so
                // only the prefix is green.
                colorPartString.setSpan(ForegroundColorSpan(brightGreen), 0, hintText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                // Dołączanie odszyfrowanego tekstu
                colorPartString.append(textToShow)
                inputField.setText(colorPartString)
                inputField.hint = getString(R.string.message_decryption_complete)

                // The plaintext bytes stay in the buffer, so save or share after this writes the
                // decrypted data.
                currentData = decryptedBytes
                isFirstEncryptionDone = false
                isSecondEncryptionDone = false
                currentFileName = null
            }

            pinField.text.clear()

        } catch (e: Exception) {
            val message = getString(R.string.error_wrong_password_or_corrupted_data, e.message.toString())
            val hint = getString(R.string.hint_decryption_error_try_again)
            showError(message)
            inputField.hint = hint
            pinField.text.clear()
            Log.e(LOG_TAG, "Decryption error: ${e.message}", e)
        }
    }

    // Metoda do obsługi zmiany języka
    private fun setLocale(languageCode: String) {
        // Sets the process default locale and this activity's resource configuration to the given
        // language. The UI strings reload only after recreate(), which runs onCreate again.
        Log.d(LOG_TAG, "Attempting to set locale to: $languageCode")

        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)

        resources.updateConfiguration(configuration, resources.displayMetrics)

        // Aktywność musi zostać odświeżona
        recreate()
    }
}
