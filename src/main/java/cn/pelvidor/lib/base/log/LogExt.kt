/*
 * Thin wrappers over android.util.Log: debug lines go under one fixed tag, warnings under the
 * caller's tag with an optional throwable.
 */
package cn.pelvidor.lib.base.log

import android.util.Log

private const val TAG = "Cashier"

fun logD(message: String) {
    Log.d(TAG, message)
}

fun logW(tag: String, message: String, throwable: Throwable? = null) {
    Log.w(tag, message, throwable)
}
