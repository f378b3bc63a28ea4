/*
 * Checks that CashViewModel mirrors a checkout session's priced state into its cart fields.
 * readyViewModel puts two products in cart O1, one of them weighed, then polls the main looper
 * until the session's pricing is READY, because pricing completes asynchronously. Each test closes
 * the checkout afterwards so that sessions don't carry into the next one. The second test feeds
 * CreateNewOrderStateUpdate hand-made snapshots to show which session states may replace the cart,
 * and what withCheckout keeps or clears.
 */
package cn.pelvidor.cashier.retail.pkg.ui.cashier.viewmodel

import android.os.Looper
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPricingStatus
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSessionManager
import cn.pelvidor.cashier.retail.pkg.checkout.cart
import cn.pelvidor.cashier.retail.pkg.checkout.closeCheckout
import cn.pelvidor.cashier.retail.pkg.checkout.product
import com.airbnb.mvrx.InternalMavericksApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
@OptIn(InternalMavericksApi::class)
class CashViewModelTest {
    @After
    fun reset() = closeCheckout()

    private fun readyViewModel(): CashViewModel {
        // The line totals are 5.50 × 2 = 11.00 and 12.80 × 0.350 = 4.48, which sum to the 15.48
        // asserted below; the weighed line counts as one item, so the quantity is 3.
        cart("O1", product("1", "5.50", "2"), product("2", "12.80", "0.350", weighed = true))
        val viewModel = CashViewModel("O1")
        // Up to 500 rounds of idling and 10 ms sleeps, about five seconds, before giving up.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Returns as soon as idling has delivered a READY checkout into the view model's
            // state.
            if (viewModel.state.checkout?.pricingStatus == CheckoutPricingStatus.READY) return viewModel
            Thread.sleep(10)
        }
        throw AssertionError("cart never became READY")
    }

    @Test
    fun cartFollowsCheckoutSession() {
        val viewModel = readyViewModel()
        val session = CheckoutSessionManager.find(viewModel.checkoutSessionId)!!
        val state = viewModel.state
        // The view model holds the session's own state object, not a copy of it.
        assertSame(session.state.value, state.checkout)
        assertEquals(session.state.value.finalProducts, state.shopGoods)
        // The cart lines equal the session's final products but are distinct instances.
        assertNotSame(session.state.value.finalProducts[0], state.shopGoods[0])
        // The original amount is parsed from the order draft's amount string, and the payable
        // amount is taken from the quote.
        assertEquals(BigDecimal(state.checkout!!.orderDraft!!.orderAmount), state.getCartOriginalAmount())
        assertEquals(state.checkout!!.quote!!.payableAmount, state.getCartPayableAmount())
        assertEquals(BigDecimal("15.48"), state.getCartPayableAmount())
        assertEquals("3", state.getCartQuantity())
        // Replacing the cart raises updateShopGoodsTag, so after the first priced result it is
        // above zero.
        assertTrue(state.updateShopGoodsTag > 0)
    }

    @Test
    fun onlyTheSessionsCurrentFinishedStateReplacesTheCart() {
        val viewModel = readyViewModel()
        val session = CheckoutSessionManager.find(viewModel.checkoutSessionId)!!
        val state = viewModel.state
        val current = session.state.value
        fun apply(snapshot: cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSessionState) =
            CreateNewOrderStateUpdate(snapshot, viewModel, session).invoke(state)
        // A snapshot from another session leaves the very same state instance.
        assertSame(state, apply(current.copy(sessionId = "other")))
        // A snapshot with an older pricingRevision is ignored too, so a late result cannot
        // overwrite a newer one.
        assertSame(state, apply(current.copy(pricingRevision = current.pricingRevision - 1)))
        assertEquals(state, apply(current))

        // While pricing is CALCULATING, withCheckout keeps the old cart lines and tag but takes
        // the new raw products, which are empty here.
        val calculating = state.withCheckout(current.copy(pricingStatus = CheckoutPricingStatus.CALCULATING, rawProducts = emptyList()))
        assertSame(state.shopGoods, calculating.shopGoods)
        assertEquals(state.updateShopGoodsTag, calculating.updateShopGoodsTag)
        assertTrue(calculating.rawShopGoods.isEmpty())
        // A quote priced from other raw products is not used: the cart lines are summed.
        val other = state.copy(rawShopGoods = emptyList(), shopGoods = mutableListOf(product("9", "1.00", "1")))
        // The sum is 1.00 × 1 = 1.00, not the quote's 15.48.
        assertEquals(BigDecimal("1.00"), other.getCartPayableAmount())

        // Clearing the checkout empties the cart and raises updateShopStateTag by exactly one.
        val cleared = state.withCheckout(null)
        assertTrue(cleared.shopGoods.isEmpty())
        assertEquals(state.updateShopStateTag + 1, cleared.updateShopStateTag)
    }
}
