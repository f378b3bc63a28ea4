/*
 * Small helpers for strings: formatting dates, turning objects into JSON, reading resources
 * through the app context, and masking nicknames and phone numbers.
 */
package cn.pelvidor.lib.common.extension

import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds a new formatter on each call, so calls on different threads share no formatter state. The
 * pattern uses the default locale.
 */
fun Date.str(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

/**
 * A new Gson on each call; a null receiver gives the text "null".
 */
fun Any?.toGsonString(): String = Gson().toJson(this)

/**
 * Resolved against the application context from Utils, so it needs no Activity.
 */
fun string(id: Int): String = Utils.getApp().getString(id)

/** Reads a string resource; the receiver is not used. */
fun String.string(id: Int): String = cn.pelvidor.lib.common.extension.string(id)

/** Keeps the first character of a nickname and masks the rest with one "*"; null or empty gives "". */
fun String?.nicknameDesensitization(): String = when {
    isNullOrEmpty() -> ""
    // A single character stays as it is. Longer text keeps its first character and replaces each
    // of the others with "*", so "abcd" gives "a***".
    length == 1 -> this
    else -> first() + "*".repeat(length - 1)
}

/** Masks the middle four digits of an 11-digit phone number: 18912345896 gives 189****5896. */
fun String.phoneDesensitization(): String =
    if (length == 11) replaceRange(3, 7, "****") else this
