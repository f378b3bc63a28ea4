/*
 * Drives whole checkout sessions through CheckoutSessionManager: opening one on the current order,
 * waiting on its state flow for a priced revision, and turning that into a payment snapshot. Later
 * tests cover empty and invalid carts, manual activity selection, member and promotion changes
 * that re-price open sessions, the pause while payment is active, and session lookup and closing.
 * Pricing runs asynchronously, so each test waits for pricingRevision to pass a known value.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.mmkv.PromotionCache
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo
import com.blankj.utilcode.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CheckoutSessionTest {
    @After
    fun reset() = closeCheckout()

    @Test
    fun sessionPricesCartIntoPaymentSnapshot() {
        val state = readyState()
        assertEquals(CheckoutPricingStatus.READY, state.pricingStatus)
        val draft = (CheckoutPaymentSnapshotFactory.create(state) as PaymentSnapshotResult.Ready).snapshot
        assertSame(state.orderDraft, draft)
        // The order amount uses original prices: 10.00 × 3 + 12.80 × 0.350 + 5.50 × 2 = 30.00 +
        // 4.48 + 11.00 = 45.48. The payable amount drops the 6.00 manual markdown, leaving 39.48.
        assertEquals("45.48", draft.orderAmount)
        assertEquals("39.48", draft.payableAmount)
        assertEquals(state.quote!!.payableAmount.toPlainString(), draft.payableAmount)
        assertEquals(listOf("s1", "s2", "s3"), draft.details.map { it.productSaleNo })
        // Detail sales amounts stay at the original line totals, and the markdown is carried as
        // the type 8 discount.
        assertEquals(listOf("30.00", "4.48", "11.00"), draft.details.map { it.salesAmount })
        assertEquals("6.00", draft.discounts.single { it.activityType == "8" }.amount)
        assertEquals(listOf("A1", "A2"), state.hitActivities.map { it.activityId })

        val session = CheckoutSessionManager.find(state.sessionId)!!
        // Re-pricing raises the revision, so a draft made before it no longer counts as current
        // even when the prices are the same.
        session.refreshPricing()
        val next = session.awaitPriced(state.pricingRevision)
        assertEquals(CheckoutPricingStatus.READY, next.pricingStatus)
        assertFalse(CheckoutPaymentSnapshotFactory.isCurrent(draft, next))
    }

    @Test
    fun weighedRowsAreSoldInCents() {
        // 12.80/kg × 0.345 kg = 4.416 on each row: the order amount is the sum of rounded rows.
        cart("O3", product("1", "12.80", "0.345", weighed = true), product("2", "12.80", "0.345", weighed = true))
        val state = CheckoutSessionManager.openCashierSession("O3", null).awaitPriced()
        val draft = (CheckoutPaymentSnapshotFactory.create(state) as PaymentSnapshotResult.Ready).snapshot
        // Rounding each row to 4.42 gives 8.84, whereas rounding the 8.832 total once would give
        // 8.83.
        assertEquals("8.84", draft.orderAmount)
        assertEquals("8.84", draft.payableAmount)
    }

    @Test
    fun emptyAndInvalidCarts() {
        // No cart was put in for O9, so the session's state already reads EMPTY with no waiting.
        val empty = CheckoutSessionManager.openCashierSession("O9", null).state.value
        assertEquals(CheckoutPricingStatus.EMPTY, empty.pricingStatus)
        assertEquals(PaymentSnapshotResult.Blocked("当前订单没有可结算商品"), CheckoutPaymentSnapshotFactory.create(empty))

        // Two products share the source line id "same", and pricing rejects this as an invalid
        // cart.
        cart("O2", product("1", "1.00", "1", line = "same"), product("2", "2.00", "1", line = "same"))
        val session = CheckoutSessionManager.openCashierSession("O2", null)
        val invalid = session.awaitPriced()
        assertEquals(CheckoutPricingStatus.INVALID, invalid.pricingStatus)
        assertEquals("购物车商品行标识或金额非法", invalid.pricingError)
        // A failed manual try keeps the previous state and reports its status.
        val failure = session.failedTry(listOf("A1"))
        assertEquals(CheckoutPricingStatus.INVALID, failure)
        assertEquals(invalid, session.state.value)
    }

    @Test
    fun manualSelectionPricesOnlyCheckedActivities() {
        val session = CheckoutSessionManager.find(readyState().sessionId)!!
        session.tryManualSelection(listOf("A2"))
        val tried = session.await { it.manualSelectionActive }
        assertEquals(listOf("A2"), tried.manualSelectActivityIds)
        // manualSelect is set on the request even when the activity list passed in is empty.
        assertTrue(PromotionCalculator.buildRequest(tried, emptyList()).manualSelect)
        assertEquals(listOf("A2"), tried.hitActivities.map { it.activityId })
        assertTrue(CheckoutPaymentSnapshotFactory.isCurrent(tried.orderDraft!!, tried))

        // A failed try keeps the pricing and draft but carries its own message for the toast.
        Utils.getApp().getSharedPreferences("x_cache", 0).edit().putString("holidayTimeRanges", "[1]").commit()
        val failure = session.failedTry(listOf("A1"))
        val kept = session.state.value
        // Only pricingError differs from the tried state; the quote, draft and revision survive
        // the failure.
        assertEquals(tried.copy(pricingError = kept.pricingError), kept)
        assertTrue(kept.pricingError!!.contains("BEGIN_OBJECT"))
        assertEquals(kept.pricingError, OrderAssembler.pricingMessage(failure, kept.pricingError))
    }

    @Test
    fun memberPaymentAndPromotionChanges() {
        cart("O1", product("1", "10.00", "2"))
        // Two sessions under different phones let the member update below hit exactly one of them.
        val one = CheckoutSessionManager.openCashierSession("O1", MemberInfo(memberNo = "M1", phone = "13900000000", level = 1))
        val two = CheckoutSessionManager.openCashierSession("O2", MemberInfo(memberNo = "M2", phone = "13800000000", level = 1))
        val before = one.awaitPriced()
        two.awaitPriced()

        // Updating by phone re-prices only the matching session, and the new level reaches the
        // request as the string "3".
        CheckoutSessionManager.updateMemberAccounts("13900000000") { it.copy(level = 3) }
        val updated = one.awaitPriced(before.pricingRevision)
        assertEquals(CheckoutPricingStatus.READY, updated.pricingStatus)
        assertEquals("3", PromotionCalculator.buildRequest(updated, emptyList()).userInfo!!.memberLevel)
        assertEquals(1, two.state.value.member!!.level)

        CheckoutSessionManager.setPaymentActive("O1", true)
        // While payment is active, a refresh leaves the state untouched; the 200 ms sleep gives
        // any stray pricing time to show up.
        CheckoutSessionManager.refreshAllPricing()
        Thread.sleep(200)
        assertEquals(updated, one.state.value)
        CheckoutSessionManager.setPaymentActive("O1", false)
        // Clearing the flag leads to a new priced revision.
        one.awaitPriced(updated.pricingRevision)

        val previous = PromotionCache.promotionActivity.associateBy { it.activityId!! }
        PromotionCache.promotionActivity = previous.values.filter { it.activityId == "A2" }
        // Removing A1 from the cache and passing the old map lets the manager see which activities
        // ended and issue a notice id.
        CheckoutSessionManager.refreshAllPricingAfterPromotionChanged(previous)
        val noticeId = one.state.value.promotionEndedNoticeId!!
        // A notice can be claimed only with its own order and id, and only once.
        assertFalse(CheckoutSessionManager.claimPromotionEndedNotice(null, noticeId))
        assertFalse(CheckoutSessionManager.claimPromotionEndedNotice("O1", noticeId + 1))
        assertTrue(CheckoutSessionManager.claimPromotionEndedNotice("O1", noticeId))
        assertFalse(CheckoutSessionManager.claimPromotionEndedNotice("O1", noticeId))
        assertEquals(listOf("A2"), one.awaitPriced(updated.pricingRevision + 1).hitActivities.map { it.activityId })
    }

    @Test
    fun findAndCloseSessions() {
        val first = CheckoutSessionManager.openCashierSession("O1", null)
        val second = CheckoutSessionManager.openCashierSession("O1", null)
        // Two sessions on O1 coexist, and lookup by order number returns the first one until it is
        // closed.
        assertSame(first, CheckoutSessionManager.findByOrderNo("O1"))
        assertSame(second, CheckoutSessionManager.find(second.state.value.sessionId))
        CheckoutSessionManager.close(first.state.value.sessionId)
        assertNull(CheckoutSessionManager.find(first.state.value.sessionId))
        assertSame(second, CheckoutSessionManager.findByOrderNo("O1"))
        CheckoutSessionManager.closeAll()
        assertNull(CheckoutSessionManager.findByOrderNo("O1"))
        // Both kinds of close, the single one and closeAll, log a closed message that ends in the
        // session id.
        val closed = ShadowLog.getLogsForTag("CheckoutSession").filter { it.msg.startsWith("会话已关闭") }
        assertEquals(2, closed.size)
        assertNotNull(closed.find { it.msg.endsWith(second.state.value.sessionId) })
    }
}
