/*
 * Forwards each level straight to android.util.Log. The tag defaults to "Promotion" and each call
 * can override it; only errors carry a throwable.
 */
package cn.pelvidor.lib.base.log

import android.util.Log

/** Promotion and checkout log, written to the platform log under the caller's tag. */
object PromotionLog {
    private const val TAG = "Promotion"

    fun d(message: String, tag: String = TAG) {
        Log.d(tag, message)
    }

    fun w(message: String, tag: String = TAG) {
        Log.w(tag, message)
    }

    fun e(message: String, throwable: Throwable? = null, tag: String = TAG) {
        Log.e(tag, message, throwable)
    }
}
