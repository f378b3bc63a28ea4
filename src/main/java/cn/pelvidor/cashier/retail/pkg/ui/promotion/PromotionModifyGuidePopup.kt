/*
 * Shows a guide bubble above an anchor view that takes no focus and closes on an outside touch.
 * show() refuses while an earlier popup is still showing or the anchor has no size. It reports
 * visibility to PromotionGuideVisibility and keeps the popup in a weak currentRef. The dismiss
 * listener reports false and calls the caller's onDismiss.
 */
package cn.pelvidor.cashier.retail.pkg.ui.promotion

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import cn.pelvidor.cashier.retail.pkg.R
import cn.pelvidor.lib.base.log.logW
import cn.pelvidor.lib.common.extension.getDimenDp
import java.lang.ref.WeakReference
import kotlin.math.max

/** Guide popup shown above an anchor view with its arrow pointing at the anchor's center; only one is shown at a time. */
class PromotionModifyGuidePopup private constructor(
    private val anchor: View,
    private val onDismiss: () -> Unit,
) : PopupWindow(anchor.context) {
    private val anchorGap = getDimenDp(2)
    private val screenEdge = getDimenDp(8)

    init {
        contentView = LayoutInflater.from(anchor.context).inflate(R.layout.layout_promotion_modify_guide, null, false)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        isFocusable = false
        setOnDismissListener {
            // Identity check, so a stale popup being dismissed never clears the reference to a
            // newer one.
            if (currentRef?.get() === this) currentRef = null
            PromotionGuideVisibility.dispatchGuideShowing(false)
            onDismiss()
        }
    }

    private fun showAtAnchor() {
        val content = contentView
        // Measured unconstrained, so the window takes the content's natural size.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val width = content.measuredWidth
        val height = content.measuredHeight
        setWidth(width)
        setHeight(height)
        val arrow = content.findViewById<View>(R.id.iv_guide_arrow)
        val params = arrow?.layoutParams as? ViewGroup.MarginLayoutParams
        // Arrow center taken as its end margin plus half its width. For example, margin 20 and
        // width 16 give 28.
        val arrowTargetX = (params?.marginEnd ?: 0) + ((arrow?.measuredWidth ?: 0) / 2)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val rootWidth = anchor.rootView.width.takeIf { it > 0 } ?: anchor.resources.displayMetrics.widthPixels
        val anchorCenterX = location[0] + anchor.width / 2
        // Lines the arrow up with the anchor center. Anchor at 500 with width 100 gives center
        // 550; a popup of width 200 then starts at 378. max keeps the clamp range valid when the
        // popup is wider than the root.
        val xOnScreen = (anchorCenterX - (width - arrowTargetX)).coerceIn(
            screenEdge,
            max(screenEdge, rootWidth - width - screenEdge),
        )
        // The offsets are relative to the anchor's bottom-left. The negative y lifts the popup
        // above the anchor, leaving anchorGap between them.
        showAsDropDown(anchor, xOnScreen - location[0], -(anchor.height + height + anchorGap), Gravity.NO_GRAVITY)
    }

    companion object {
        private var currentRef: WeakReference<PromotionModifyGuidePopup>? = null

        fun show(anchor: View, onDismiss: () -> Unit): PromotionModifyGuidePopup? {
            currentRef?.get()?.takeIf { it.isShowing }?.let { return null }
            if (!anchor.isAttachedToWindow || !anchor.isShown || anchor.width <= 0 || anchor.height <= 0) return null
            val popup = PromotionModifyGuidePopup(anchor, onDismiss)
            PromotionGuideVisibility.dispatchGuideShowing(true)
            return try {
                popup.showAtAnchor()
                currentRef = WeakReference(popup)
                popup
            } catch (e: Exception) {
                logW("PromotionModifyGuide", "show guide failed", e)
                popup.dismiss()
                // This explicit false restores the state whether or not the dismiss listener ran.
                // A repeated false is ignored by dispatchGuideShowing.
                PromotionGuideVisibility.dispatchGuideShowing(false)
                null
            }
        }
    }
}
