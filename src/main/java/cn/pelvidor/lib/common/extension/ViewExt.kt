/*
 * View and toast helpers that use the application context from Utils. They show toasts, convert
 * dp, debounce clicks and give press feedback.
 */
package cn.pelvidor.lib.common.extension

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.blankj.utilcode.util.Utils

/**
 * Always short duration; the application context lets it be called without an Activity.
 */
fun toast(message: String) {
    Toast.makeText(Utils.getApp(), message, Toast.LENGTH_SHORT).show()
}

fun toastBlack(message: String) {
    toastBlack(Utils.getApp(), message)
}

/**
 * Shows the same short platform toast, using the context passed in.
 */
fun toastBlack(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** Converts dp to pixels with the app's display density. */
fun getDimenDp(dp: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Utils.getApp().resources.displayMetrics,
).toInt()

fun View.show() {
    visibility = View.VISIBLE
}

/** Clicks within 500 ms of the last accepted one are ignored. */
fun View.setOnClickListenerFilterFast(listener: (View) -> Unit) {
    // The time of the last accepted click, per listener; 0 means none accepted yet.
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Uses elapsedRealtime, so changes to the wall clock do not matter. Ignored clicks leave
        // last unchanged: clicks at 1000, 1300 and 1500 ms run the listener at 1000 and 1500.
        if (last == 0L || now - last >= 500) {
            last = now
            listener(it)
        }
    }
}

/** Dims the view to half opacity while it is pressed. */
@SuppressLint("ClickableViewAccessibility")
fun View.alphaWhenPress() {
    setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> view.alpha = 0.5f
            // Cancel also restores full opacity, so a drag out of the view does not leave it
            // dimmed.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
        }
        // Returns false, so the touch still reaches normal click handling.
        false
    }
}
