/*
 * Builds a dark save-as dialog with a file-name field prefilled with ".gi", a label that opens a
 * list of extensions, and Save and Cancel buttons. Picking an extension replaces whatever follows
 * the last dot. Picking, clicking in the field and showing the dialog all put the cursor just
 * before that dot. On Save the trimmed name goes to onSave, and then the dialog is dismissed.
 */
package com.zenletor.gidea

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

object SaveDataDialog {
    fun create(context: Context, onSave: (String) -> Unit): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_save_as, null)
        val etFileName = view.findViewById<EditText>(R.id.editTextFileName)
        val tvExtension = view.findViewById<TextView>(R.id.textViewChooseExtension)

        // Default to the .gi extension
        etFileName.setText(".gi")

        // The list dialog's which index selects from this same list, so its order is what the user
        // sees.
        val commonExtensions = listOf(".gi", ".txt", ".jpg", ".png", ".pdf", ".mp3", ".bin")

        tvExtension.setOnClickListener {
            val extensionBuilder = AlertDialog.Builder(context)
            extensionBuilder.setTitle("Choose Extension")
            extensionBuilder.setItems(commonExtensions.toTypedArray()) { _, which ->
                val currentText = etFileName.text.toString()
                // Keeps everything before the last dot; for example, "notes.txt" with .pdf picked
                // becomes "notes.pdf", and "a.b.gi" becomes "a.b.pdf".
                val baseName = if (currentText.contains(".")) {
                    currentText.substring(0, currentText.lastIndexOf("."))
                } else {
                    currentText
                }

                val newFileName = baseName + commonExtensions[which]
                etFileName.setText(newFileName)

                // Every listed extension contains a dot, so the cursor lands right before it,
                // leaving the base name ready to edit.
                val dotIndex = etFileName.text.toString().lastIndexOf(".")
                if (dotIndex != -1) {
                    etFileName.setSelection(dotIndex)
                } else {
                    etFileName.setSelection(etFileName.text.length)
                }
            }
            extensionBuilder.show()
        }

        etFileName.setOnClickListener {
            val text = etFileName.text.toString()
            val lastDotIndex = text.lastIndexOf(".")
            // A click that leaves the cursor inside the extension moves it back before the last
            // dot, while a cursor already in the base name stays where it is.
            if (lastDotIndex != -1 && etFileName.selectionStart > lastDotIndex) {
                etFileName.setSelection(lastDotIndex)
            } else if (lastDotIndex == -1) {
                etFileName.setSelection(text.length)
            }
        }

        // Save gets a null listener here and its real one in the show listener, because a builder
        // button listener always dismisses the dialog, even when the name would be rejected.
        val builder = AlertDialog.Builder(context)
            .setTitle("SAVE AS - use .gi extension for encrypted data")
            .setView(view)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()

        dialog.setOnShowListener { _ ->
            // Set dialog background color
            dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(
                android.graphics.Color.parseColor("#333333")))

            // Set title text color to white
            val titleId = context.resources.getIdentifier("alertTitle", "id", "android")
            // getIdentifier returns 0 when no such resource exists, and in that case the title
            // color is left unchanged.
            if (titleId != 0) {
                val titleView = dialog.findViewById<TextView>(titleId)
                titleView?.setTextColor(android.graphics.Color.WHITE)
            }

            // Set button text colors to green (Material Green 400)
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            positiveButton.setTextColor(android.graphics.Color.parseColor("#66BB6A"))
            negativeButton.setTextColor(android.graphics.Color.parseColor("#66BB6A"))

            etFileName.requestFocus()
            val text = etFileName.text.toString()
            val lastDotIndex = text.lastIndexOf(".")
            if (lastDotIndex != -1) {
                etFileName.setSelection(lastDotIndex)
            } else {
                etFileName.setSelection(text.length)
            }

            // Posted to the field's queue so the keyboard request runs after the current show
            // handling and the focus request.
            etFileName.post {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(etFileName, InputMethodManager.SHOW_IMPLICIT)
            }

            positiveButton.setOnClickListener {
                val fileName = etFileName.text.toString().trim()
                // A name such as ".gi" or " .txt " has an empty base after trimming, so it gets an
                // error on the field and the dialog stays open.
                val baseTitle = if (fileName.contains(".")) fileName.substring(0, fileName.lastIndexOf(".")) else fileName
                if (baseTitle.isEmpty()) {
                    etFileName.error = "Please enter file name"
                    return@setOnClickListener
                }
                onSave(fileName)
                dialog.dismiss()
            }
        }
        return dialog
    }
}
