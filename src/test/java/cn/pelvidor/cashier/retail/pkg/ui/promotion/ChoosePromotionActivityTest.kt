/*
 * Runs the promotion-choice screen over a real checkout session. It checks that confirming the
 * checked activities reprices the session as a manual selection, and that a failed try rolls both
 * the session and the screen back. The screen is opened with only a session id. idleUntil pumps
 * the main looper while pricing runs elsewhere, so each check waits for its condition instead of a
 * fixed delay. rows reads llActivities as pairs of children: a check box, then a text line naming
 * the products it applies to. closeCheckout after each test drops the sessions it opened.
 */
package cn.pelvidor.cashier.retail.pkg.ui.promotion

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPricingStatus
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSession
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSessionManager
import cn.pelvidor.cashier.retail.pkg.checkout.await
import cn.pelvidor.cashier.retail.pkg.checkout.awaitPriced
import cn.pelvidor.cashier.retail.pkg.checkout.cart
import cn.pelvidor.cashier.retail.pkg.checkout.closeCheckout
import cn.pelvidor.cashier.retail.pkg.checkout.product
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChoosePromotionActivityTest {
    @After
    fun reset() = closeCheckout()

    private fun open(session: CheckoutSession): ChoosePromotionActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChoosePromotionActivity::class.java)
            .putExtra(ChoosePromotionActivity.EXTRA_SESSION_ID, session.state.value.sessionId)
        // idleUntil { true } idles the looper once, so the first layout and any posted work run
        // before the screen is returned.
        return Robolectric.buildActivity(ChoosePromotionActivity::class.java, intent).setup().get().also { idleUntil { true } }
    }

    private fun idleUntil(done: () -> Boolean) {
        // Polls for at most five seconds of wall-clock time, idling the looper and then sleeping
        // 10 ms between checks.
        val end = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    /** Each activity row: its check box and, under it, the products it would apply to. */
    private fun ChoosePromotionActivity.rows() = (0 until binding.llActivities.childCount step 2).map {
        // Children come in pairs, so an odd child count makes getChildAt(it + 1) return null and
        // the cast throw.
        binding.llActivities.getChildAt(it) as CheckBox to (binding.llActivities.getChildAt(it + 1) as TextView).text.toString()
    }

    @Test
    fun checkedActivitiesArePricedAsTheManualSelection() {
        cart("O1", product("1", "10.00", "2"), product("2", "3.00", "1"))
        // Waits for the session's first pricing before the screen opens.
        val session = CheckoutSessionManager.openCashierSession("O1", null).apply { awaitPriced() }
        val screen = open(session)
        val rows = screen.rows()
        // Both activities are hit, so each label carries the (已命中) hit mark and starts checked.
        assertEquals(listOf("满减（已命中）", "折扣（已命中）"), rows.map { it.first.text.toString() })
        assertEquals(listOf(true, true), rows.map { it.first.isChecked })
        // Each activity applies to both products in the cart.
        assertEquals(List(2) { "适用商品：商品1、商品2" }, rows.map { it.second })

        // Unchecks the second activity, leaving only A1 checked.
        rows[1].first.performClick()
        screen.binding.tvConfirm.performClick()
        // The warning shows as soon as confirm is pressed and is hidden again once the priced
        // result comes back.
        assertEquals(View.VISIBLE, screen.binding.tvWarning.visibility)
        // Waits on the session itself for a READY manual-selection result, whose selected ids are
        // exactly A1.
        val tried = session.await { it.manualSelectionActive && it.pricingStatus == CheckoutPricingStatus.READY }
        assertEquals(listOf("A1"), tried.manualSelectActivityIds)
        // The unchecked activity loses its hit mark once the screen redraws from the new result.
        idleUntil { screen.rows()[1].first.text == "折扣" }
        assertEquals(listOf("A1"), screen.checkActivityIds)
        assertEquals(View.GONE, screen.binding.tvWarning.visibility)
        // Both rows keep the same product line, including the activity that is no longer hit.
        idleUntil { screen.rows().all { it.second == "适用商品：商品1、商品2" } }

        // Nothing checked: the selection hits no activity and every row stays unchecked.
        screen.rows()[0].first.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the fast-click filter
        screen.binding.tvConfirm.performClick()
        // An empty selection reaches the session as an empty id list, and pricing then hits no
        // activity.
        val none = session.await { it.manualSelectActivityIds.isEmpty() && it.pricingStatus == CheckoutPricingStatus.READY }
        assertEquals(emptyList<Any>(), none.hitActivities)
        // Both hit marks drop, so the screen's labels follow the session's hits.
        idleUntil { screen.rows()[0].first.text == "满减" }
        assertEquals(listOf(false, false), screen.rows().map { it.first.isChecked })
    }

    @Test
    fun failedTryRollsBackToTheSession() {
        // Two lines with one source line id cannot be priced, so every try fails.
        cart("O2", product("1", "10.00", "1", line = "x"), product("2", "3.00", "1", line = "x"))
        val session = CheckoutSessionManager.openCashierSession("O2", null)
        // Kept to prove that the failed try leaves the session exactly as it was.
        val before = session.awaitPriced()
        val screen = open(session)
        // Before confirm, the check changes only the screen's own list.
        screen.rows()[0].first.performClick()
        assertEquals(listOf("A1"), screen.checkActivityIds)

        screen.binding.tvConfirm.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The message reads: the cart line id or amount is invalid.
        assertEquals("购物车商品行标识或金额非法", ShadowToast.getTextOfLatestToast())
        assertEquals(before, session.state.value)
        // The screen drops the unconfirmed check and returns to an empty list.
        assertEquals(emptyList<String>(), screen.checkActivityIds)
        assertFalse(screen.rows()[0].first.isChecked)
        assertEquals(View.GONE, screen.binding.tvWarning.visibility)
    }
}
