/*
 * Reacts to each pricing status it receives by restoring the promotion screen from the session's
 * current state, toasting the message OrderAssembler builds for that status, and logging the
 * selected activity ids.
 */
package cn.pelvidor.cashier.retail.pkg.ui.promotion

import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPricingStatus
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSession
import cn.pelvidor.cashier.retail.pkg.checkout.OrderAssembler
import cn.pelvidor.lib.base.log.PromotionLog
import cn.pelvidor.lib.common.extension.toastBlack
import kotlinx.coroutines.flow.FlowCollector

/** Handles a failed pricing attempt: re-renders the session's activities, shows the error and logs the rollback. */
internal class PricingStatusCollector(
    private val activity: ChoosePromotionActivity,
    private val session: CheckoutSession,
) : FlowCollector<CheckoutPricingStatus> {
    override suspend fun emit(value: CheckoutPricingStatus) {
        activity.dismissWarningForRefresh()
        // Read once, so the re-render and the message use the same snapshot of activities and
        // pricingError.
        val sessionState = session.state.value
        activity.renderPricing(sessionState.promotionActivities, sessionState.hitActivities)
        toastBlack(
            OrderAssembler.pricingMessage(value, sessionState.pricingError)
        )
        PromotionLog.d("选择活动页面 - 试算失败回滚 - ${activity.checkActivityIds}", "ChoosePromotionActivity")
    }
}
