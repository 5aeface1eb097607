/*
 * Masks text shown in a view by handing it a wrapper that keeps the source's length but returns a
 * bullet for every character. Slices of the wrapper are wrapped the same way.
 */
package com.zenletor.gidea

import android.graphics.Rect
import android.text.method.TransformationMethod
import android.view.View

class PasswordTransformation : TransformationMethod {
    // Bullet shown in place of each character
    private val DOT = '•'

    override fun getTransformation(source: CharSequence, view: View): CharSequence =
        PasswordTransformedText(source, this, view)

    // Required by TransformationMethod interface; no-op
    override fun onFocusChanged(
        view: View,
        sourceText: CharSequence,
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) { }

    /**
     * Wraps the source text and returns DOT for each character
     */
    private class PasswordTransformedText(
        private val source: CharSequence,
        private val transformation: PasswordTransformation,
        private val view: View
    ) : CharSequence {

        override val length: Int
            get() = source.length

        /**
         * Any index gives the bullet, so only the source's length shows through.
         */
        override fun get(index: Int): Char = transformation.DOT

        /**
         * Slices the source, then wraps the slice; for example, subSequence(1, 3) over "abcd" is a
         * two-bullet view of "bc".
         */
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            transformation.getTransformation(source.subSequence(startIndex, endIndex), view)
    }
}
