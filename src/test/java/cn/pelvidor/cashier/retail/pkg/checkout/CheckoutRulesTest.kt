/*
 * Checks the rules that guard checkout: the assembler refusing quotes that disagree with the
 * session, spreading cents across lines, reconciling engine output against its request, and
 * deciding when a payment snapshot is current. Each case copies readyState's three-line cart with
 * one field changed, so each assertion isolates one rejection message.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPricingStatus.CALCULATING
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPricingStatus.UNAVAILABLE
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPaymentSnapshotFactory.create
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPaymentSnapshotFactory.isCurrent
import cn.pelvidor.cashier.retail.pkg.checkout.PaymentSnapshotResult.Blocked
import cn.pelvidor.cashier.retail.pkg.engine.PromotionManager
import cn.pelvidor.cashier.retail.pkg.entity.CartItemRes
import cn.pelvidor.cashier.retail.pkg.entity.OrderDiscountRes
import cn.pelvidor.cashier.retail.pkg.entity.PromotionResponse
import cn.pelvidor.cashier.retail.pkg.mmkv.PromotionCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class CheckoutRulesTest {
    @After
    fun reset() = closeCheckout()

    @Test
    fun assemblerBlocksQuotesThatDisagreeWithTheOrder() {
        val state = readyState()
        val quote = state.quote!!
        // Casting to Blocked makes a Ready result fail the test with a cast error instead of
        // passing silently.
        fun blocked(s: CheckoutSessionState) = (OrderAssembler.assemble(s) as Blocked).message
        assertEquals("优惠正在重新计算，请稍后重试", blocked(state.copy(pricingRevision = state.pricingRevision + 1)))
        assertEquals("算价商品与订单明细不一致，请返回收银台重试", blocked(state.copy(quote = quote.copy(linePrices = quote.linePrices - "l3"))))
        val gift = CheckoutGiftSelection(state.lines[2].copy(productSaleNo = "g1"), "A1_0", "l1")
        assertEquals("赠品算价与端侧选择不一致，请重新选择赠品", blocked(state.copy(giftSelections = listOf(gift))))
        // The lines pay 24.00 + 4.48 + 11.00 = 39.48. One cent more trips the amount check, while
        // 38.48 on the next line passes that check and fails only when it is spread over the
        // lines.
        assertEquals("算价金额非法，请重新计算优惠", blocked(state.copy(quote = quote.copy(payableAmount = BigDecimal("39.49")))))
        assertEquals("商品实付分摊失败，请重新计算优惠", blocked(state.copy(quote = quote.copy(payableAmount = BigDecimal("38.48")))))
        // A local discount of 1 with type 11 is added to the discount details but not to the
        // order's discount total.
        val points = quote.copy(localDiscounts = listOf(CheckoutLocalDiscount("11", BigDecimal.ONE)))
        assertEquals("优惠明细与订单优惠总额不一致，请重新计算优惠", blocked(state.copy(quote = points)))
    }

    @Test
    fun allocationSpreadsCentsByLargestRemainder() {
        fun alloc(target: String, vararg s: String) = OrderAssembler.allocate(BigDecimal(target), s.map(::BigDecimal)).map { it.toPlainString() }
        // A 1.00 target over three equal weights floors each share to 0.33, and the spare cent
        // goes to the first, so ties are settled by position.
        assertEquals(listOf("0.34", "0.33", "0.33"), alloc("1.00", "1.00", "1.00", "1.00"))
        // Shares of 0.0333 and 0.0667 floor to 0.03 and 0.06; the leftover cent goes to the larger
        // remainder, giving 0.07.
        assertEquals(listOf("0.03", "0.07"), alloc("0.10", "1.00", "2.00"))
        // A target above the 3.00 weight total is capped, so each share ends at its own weight.
        assertEquals(listOf("1.00", "2.00"), alloc("5.00", "1.00", "2.00"))
        assertEquals(listOf("0.00", "0.00"), alloc("0", "1.00", "2.00"))
    }

    @Test
    fun reconcileRejectsResultsThatDoNotMatchTheRequest() {
        val state = readyState()
        val request = PromotionCalculator.buildRequest(state, PromotionCache.promotionActivity)
        val response = PromotionManager.calculate(request)
        // The first two engine rows are the weighed line and the two-unit l3 line; the rows helper
        // builds responses from just these.
        val (weighed, plain) = response.cartItems
        fun rows(vararg items: CartItemRes) = response.copy(cartItems = items.toList())
        fun invalid(r: PromotionResponse) = (PromotionCalculator.reconcile(state, request, r) as PricingResult.Invalid).message
        assertEquals("促销结果版本与本次请求不一致", invalid(response.copy(calVersion = "other")))
        val stranger = weighed.copy(sourceLineId = "x", productSaleNo = "x", productId = "x")
        assertEquals("促销结果存在无法对应的商品行", invalid(rows(stranger, plain)))
        assertEquals("促销结果商品身份与请求不一致", invalid(rows(weighed.copy(specId = "x"), plain)))
        assertEquals("促销结果商品金额或数量非法", invalid(rows(weighed.copy(discount = 100.0), plain)))
        assertEquals("促销结果商品原价与请求不一致", invalid(rows(weighed.copy(originAmount = 12.9), plain)))
        assertEquals("促销结果商品优惠明细与优惠金额不一致", invalid(rows(weighed.copy(discount = 1.0), plain)))
        // Dropping plain's quantity from 2 to 1 leaves the line short, which is the same
        // conservation check the split below must pass.
        assertEquals("促销结果缺少商品行或拆行数量不守恒", invalid(rows(weighed, plain.copy(salesNum = 1.0))))
        assertEquals("促销结果含尚未映射的整单优惠", invalid(response.copy(orderDiscount = listOf(OrderDiscountRes(1.0)))))

        val half = plain.copy(salesNum = 1.0)
        val split = PromotionCalculator.reconcile(state, request, rows(weighed, half, half)) as PricingResult.Success
        val ids = split.linePrices.getValue("l3").rows.map { it.rowId }
        // The first split row keeps the request's row id, and the second gets a fresh one.
        assertEquals("s3", ids[0])
        assertNotEquals("s3", ids[1])
        // The two halves carry 5.50 × 2 = 11.00. l1 still carries its 30.00 − 24.00 = 6.00 manual
        // adjustment, although no response row covers it.
        assertEquals(BigDecimal("11.00"), split.linePrices.getValue("l3").payableAmount)
        assertEquals(BigDecimal("6.00"), split.linePrices.getValue("l1").manualPriceAdjustment)
        assertEquals(BigDecimal("39.48"), split.subtotal)
    }

    @Test
    fun snapshotIsCurrentOnlyForItsReadyRevisions() {
        val state = readyState()
        val draft = state.orderDraft!!
        // A draft stops being current when the session id changes or when the revision on the
        // state's own draft changes.
        assertTrue(isCurrent(draft, state))
        assertFalse(isCurrent(draft.copy(sessionId = "other"), state))
        assertFalse(isCurrent(draft, state.copy(orderDraft = draft.copy(pricingRevision = 0))))
        // create refuses while pricing runs, refuses once revision moves past the priced one, and
        // passes pricingError through when the engine is unavailable.
        assertEquals(Blocked("优惠正在计算，请稍后重试"), create(state.copy(pricingStatus = CALCULATING)))
        assertEquals(Blocked("算价结果已失效，请重新计算优惠"), create(state.copy(revision = state.revision + 1)))
        assertEquals(Blocked("引擎未就绪"), create(state.copy(pricingStatus = UNAVAILABLE, pricingError = "引擎未就绪")))
    }
}
