/*
 * Builds the checkout fixtures: cart products, the current order with two cached activities, and
 * helpers that block on a session's state flow. Tests call cart or readyState first, then await or
 * awaitPriced, and closeCheckout at the end so that no session or order leaks into the next test.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.db.entity.MultipleQueryProduct
import cn.pelvidor.cashier.retail.pkg.db.entity.XOrder
import cn.pelvidor.cashier.retail.pkg.entity.ActivityBean
import cn.pelvidor.cashier.retail.pkg.mmkv.PromotionCache
import cn.pelvidor.cashier.retail.pkg.ui.cashier.manager.OrderManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.math.BigDecimal
import java.math.RoundingMode

/** A cart product; a [sale] price other than [price] is a manual price. */
fun product(no: String, price: String, amount: String, sale: String = price, weighed: Boolean = false, line: String = "l$no") =
    MultipleQueryProduct(
        id = "p$no", productSaleNo = "s$no", sourceLineId = line, detailId = "d$no", name = "商品$no",
        productType = if (weighed) "1" else "0", weightWay = if (weighed) "1" else "",
        originalPrice = price, price = sale, amount = BigDecimal(amount),
        totalPrice = (BigDecimal(sale) * BigDecimal(amount)).setScale(2, RoundingMode.HALF_UP).toPlainString(),
        originalTotalPrice = (BigDecimal(price) * BigDecimal(amount)).setScale(2, RoundingMode.HALF_UP).toPlainString(),
        isSingleBargain = sale != price,
    )

/** Puts [products] into the current order [orderNo], with activities A1 and A2 in the cache. */
fun cart(orderNo: String, vararg products: MultipleQueryProduct) {
    // Every cart call resets the cache to exactly A1 and A2, undoing any edit made by an earlier
    // test.
    PromotionCache.promotionActivity = listOf(ActivityBean("A1", "满减"), ActivityBean("A2", "折扣"))
    // A session opened afterwards on orderNo prices these products.
    OrderManager.xOrder = XOrder().apply { this.orderNo = orderNo; this.products = products.toMutableList() }
}

/** Closes every session and clears the current order, as each checkout test ends. */
fun closeCheckout() {
    CheckoutSessionManager.closeAll()
    OrderManager.xOrder = null
}

/**
 * Waits at most 5000 ms for the first state that passes check, and fails with a timeout otherwise.
 */
fun CheckoutSession.await(check: (CheckoutSessionState) -> Boolean): CheckoutSessionState =
    runBlocking { withTimeout(5000) { state.first(check) } }

/** Tries [ids] as the manual selection and returns the status of the failure it must end in. */
fun CheckoutSession.failedTry(ids: List<String>): CheckoutPricingStatus = runBlocking {
    // UNDISPATCHED starts collecting pricingFailures before tryManualSelection runs, so a failure
    // emitted at once is not missed.
    val first = async(start = CoroutineStart.UNDISPATCHED) { pricingFailures.first() }
    tryManualSelection(ids)
    withTimeout(5000) { first.await() }
}

/**
 * Requiring a revision above after skips states left from earlier pricing; for example, after = 3
 * waits for revision 4 or later that is no longer CALCULATING.
 */
fun CheckoutSession.awaitPriced(after: Long = 0) = await { it.pricingRevision > after && it.pricingStatus != CheckoutPricingStatus.CALCULATING }

/** A three-line cart: a manual price (30.00 → 24.00), a weighed 4.48 and a plain 11.00. */
fun readyState(orderNo: String = "O1"): CheckoutSessionState {
    cart(orderNo, product("1", "10.00", "3", sale = "8.00"), product("2", "12.80", "0.350", weighed = true), product("3", "5.50", "2"))
    return CheckoutSessionManager.openCashierSession(orderNo, null).awaitPriced()
}
