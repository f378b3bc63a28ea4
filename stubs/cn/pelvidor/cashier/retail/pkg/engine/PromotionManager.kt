// Stand-in for the app's JS promotion engine and its promotion script, which can't be had: it
// answers from the request alone. Every cart and gift item comes back at its own price and
// quantity with no discount; each requested activity (when the request's manualSelect is true, a
// manual selection is active: only its manualSelectActivityIds, none for an empty list) is reported
// on every cart item as a rule detail of 0.00, so it shows as hit;
// no order discount; the request's calVersion; max discount 0. calculateCandidate reports each
// requested activity with every cart item as a raw candidate.
package cn.pelvidor.cashier.retail.pkg.engine

import cn.pelvidor.cashier.retail.pkg.entity.ActivityInfoReq
import cn.pelvidor.cashier.retail.pkg.entity.ActivityRateRes
import cn.pelvidor.cashier.retail.pkg.entity.CartItemRes
import cn.pelvidor.cashier.retail.pkg.entity.GiftItemRes
import cn.pelvidor.cashier.retail.pkg.entity.PromotionRequest
import cn.pelvidor.cashier.retail.pkg.entity.PromotionResponse
import cn.pelvidor.cashier.retail.pkg.entity.RuleDetailRes

object PromotionManager {
    @Volatile
    private var initialized = false

    /** Made by the app's start; until then the engine is not ready. */
    fun init() {
        initialized = true
    }

    fun isInitialized(): Boolean = initialized

    fun calculate(request: PromotionRequest): PromotionResponse = respond(request, withCandidates = false)

    fun calculateCandidate(request: PromotionRequest): PromotionResponse = respond(request, withCandidates = true)

    private fun respond(request: PromotionRequest, withCandidates: Boolean): PromotionResponse {
        check(initialized) { "促销引擎尚未初始化" }
        val rules = requestedActivities(request).map {
            RuleDetailRes(it.activityId, null, it.activity.activityName.orEmpty(), 0.0)
        }
        return PromotionResponse(
            cartItems = request.cartItems.map {
                CartItemRes(it.sourceLineId, it.productSaleNo, it.productId, it.specId, it.cartNo, it.originAmount, it.salesNum, 0.0, rules)
            },
            giftItems = request.giftItems.orEmpty().map {
                GiftItemRes(it.sourceLineId, it.productSaleNo, it.productId, it.specId, it.cartNo, it.originAmount, it.salesNum.toInt(), 0.0, emptyList())
            },
            orderDiscount = emptyList(),
            calVersion = request.calVersion,
            activityArrats = if (withCandidates) requestedActivities(request).map { ActivityRateRes(it.activityId, request.cartItems) } else emptyList(),
            maxDiscount = 0.0,
        )
    }

    private fun requestedActivities(request: PromotionRequest): List<ActivityInfoReq> =
        if (request.manualSelect) request.activities.filter { it.activityId in request.manualSelectActivityIds.orEmpty() }
        else request.activities
}
