/*
 * Keeps the user name in one SharedPreferences file, exposed as a property that reads and writes
 * through it.
 */
package com.qualetra.onechartpatient.global.utils

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
    private const val NAME = "DFD"
    private const val MODE = 0
    private lateinit var prefs: SharedPreferences

    /**
     * Must run before userName is read or set, or the lateinit access throws.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(NAME, MODE)
    }

    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    /**
     * Reads give an empty string when nothing is stored; writes are applied asynchronously.
     */
    var userName: String?
        get() = prefs.getString("UserName", "")
        set(value) = prefs.edit {
            it.putString("UserName", value)
        }
}
