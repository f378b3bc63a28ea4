/*
 * Checks that the promotion guide popup shows at most once, over an anchor that has been laid out,
 * with its arrow centred above that anchor, and that it reports each visibility change to
 * listeners. The anchor is added to the activity's content frame, and the main looper is idled so
 * the anchor has a size and a screen position before the popup appears. A listener registered on
 * PromotionGuideVisibility records every report, and the test removes that listener at the end.
 */
package cn.pelvidor.cashier.retail.pkg.ui

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import cn.pelvidor.cashier.retail.pkg.R
import cn.pelvidor.cashier.retail.pkg.ui.promotion.PromotionGuideVisibility
import cn.pelvidor.cashier.retail.pkg.ui.promotion.PromotionModifyGuidePopup
import cn.pelvidor.lib.common.extension.getDimenDp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromotionModifyGuidePopupTest {
    @Test
    fun showsOnceAndReportsVisibility() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val anchor = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(anchor, FrameLayout.LayoutParams(200, 100, Gravity.CENTER)) })
        // Idling runs the layout pass, so the anchor is 200 by 100 pixels and centred in the
        // frame.
        shadowOf(Looper.getMainLooper()).idle()
        val heard = mutableListOf<Boolean>()
        val listener: (Boolean) -> Unit = { heard += it }
        PromotionGuideVisibility.addListener(listener)
        var dismissed = false

        // show returns null when it refuses to show, so the !! fails the test if this first show
        // is refused.
        val popup = PromotionModifyGuidePopup.show(anchor) { dismissed = true }!!
        assertTrue(popup.isShowing)
        shadowOf(Looper.getMainLooper()).idle()
        // The arrow sits over the anchor's centre, its tip the gap above the anchor.
        val arrow = popup.contentView.requireViewById<View>(R.id.iv_guide_arrow)
        val (anchorAt, arrowAt) = listOf(anchor, arrow).map { IntArray(2).apply(it::getLocationOnScreen) }
        // Compares centres in screen pixels; for the 200-wide anchor, its centre is its left edge
        // plus 100.
        assertEquals(anchorAt[0] + anchor.width / 2, arrowAt[0] + arrow.width / 2)
        assertEquals(anchorAt[1] - getDimenDp(2), arrowAt[1] + arrow.height)
        // A second show while the first popup is up is refused.
        assertNull(PromotionModifyGuidePopup.show(anchor) {})
        popup.dismiss()
        assertTrue(dismissed)
        // Exactly three reports arrive in this order, so the refused show above added none.
        assertEquals(listOf(false, true, false), heard)
        // After a dismissal, even a new anchor is refused and nothing more is reported, so the
        // guide does not come back.
        assertNull(PromotionModifyGuidePopup.show(View(activity)) {})
        assertEquals(listOf(false, true, false), heard)
        // The listener set outlives this test, so the listener is removed to stop later tests
        // appending to this list.
        PromotionGuideVisibility.removeListener(listener)
    }
}
