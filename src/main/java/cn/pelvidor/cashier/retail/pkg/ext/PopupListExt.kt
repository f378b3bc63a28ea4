/*
 * Attaches a drop-down list to a view. Every tap on the anchor builds a new popup from the current
 * result of items(), so the list reflects the items at tap time. The callbacks let the caller
 * style rows, react to a pick and track when the popup opens and closes.
 */
package cn.pelvidor.cashier.retail.pkg.ext

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import cn.pelvidor.lib.common.extension.getDimenDp

/**
 * Tapping [anchor] shows a popup list below it, one row per item of [items] (asked on each tap).
 *
 * @param onBindItem styles a row after its text is set
 * @param onItemClick a row was tapped; the popup stays open until the caller dismisses it
 * @param onDismiss the popup closed
 * @param onShow the popup is showing below the anchor
 */
fun <T> bindPopupList(
    items: () -> List<T>,
    onBindItem: (TextView, T) -> Unit,
    onItemClick: (PopupWindow, T) -> Unit,
    onDismiss: () -> Unit,
    onShow: (PopupWindow, View) -> Unit,
    anchor: View,
) {
    anchor.setOnClickListener {
        val list = LinearLayout(anchor.context).apply { orientation = LinearLayout.VERTICAL }
        // The popup is created focusable, so it takes key events and a back press closes it, which
        // then runs onDismiss.
        val popup = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val padding = getDimenDp(12)
        items().forEach { item ->
            list.addView(TextView(anchor.context).apply {
                // The row text is item.toString(). onBindItem runs after the text and padding are
                // set, so it can override both.
                text = item.toString()
                setPadding(padding * 2, padding, padding * 2, padding)
                onBindItem(this, item)
                setOnClickListener { onItemClick(popup, item) }
            })
        }
        popup.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        popup.setOnDismissListener { onDismiss() }
        popup.showAsDropDown(anchor)
        onShow(popup, anchor)
    }
}
