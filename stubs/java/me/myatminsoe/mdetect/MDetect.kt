/*
 * Stand-in for the me.myatminsoe.mdetect library (no registry serves it), written from the app's
 * calls: init(context) once, then isUnicode() tells whether the device renders Unicode Myanmar.
 * Robolectric's Android renders Unicode, so the stand-in reports Unicode.
 */
package me.myatminsoe.mdetect

import android.content.Context

object MDetect {
    private var unicode = true

    @JvmStatic
    fun init(context: Context) {
        // The context is ignored, so every device reads as Unicode.
        unicode = true
    }

    @JvmStatic
    fun isUnicode(): Boolean = unicode
}
