/*
 * Holds the values a checkout session publishes and the outcomes of its two steps. Pricing gives a
 * PricingResult, and a successful one is assembled into a PaymentSnapshotResult that either
 * carries the payment draft or blocks it with a message. Every field is immutable, so each change
 * is a copy the session publishes.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.db.entity.MultipleQueryProduct
import cn.pelvidor.cashier.retail.pkg.entity.ActivityBean
import cn.pelvidor.cashier.retail.pkg.entity.ActivityRateRes
import cn.pelvidor.cashier.retail.pkg.entity.RuleDetailRes
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo
import java.math.BigDecimal

/**
 * EMPTY means there are no lines to price. CALCULATING means a round is running. UNAVAILABLE and
 * INVALID are the calculator's refusals, ERROR means pricing threw, and READY means a result was
 * committed.
 */
enum class CheckoutPricingStatus { EMPTY, CALCULATING, UNAVAILABLE, INVALID, ERROR, READY }

/**
 * One state of a checkout session. [revision] moves when the pricing inputs change (member,
 * activities, manual selection), [pricingRevision] with every pricing round; a quote or draft is
 * current only while both match.
 */
data class CheckoutSessionState(
    val sessionId: String,
    val orderNo: String,
    val revision: Long = 0,
    val pricingRevision: Long = 0,
    val pricingStatus: CheckoutPricingStatus = CheckoutPricingStatus.EMPTY,
    val pricingError: String? = null,
    val quote: CheckoutQuote? = null,
    val orderDraft: CheckoutPaymentSnapshot? = null,
    val lines: List<CheckoutLine> = emptyList(),
    val giftSelections: List<CheckoutGiftSelection> = emptyList(),
    /** The order (an [cn.pelvidor.cashier.retail.pkg.db.entity.XOrder]) as JSON; blank for none. */
    val orderData: String = "",
    val member: MemberInfo? = null,
    val manualSelectionActive: Boolean = false,
    val manualSelectActivityIds: List<String> = emptyList(),
    val memberLogoutTrial: Boolean = false,
    val memberDiscountOnTrial: Boolean = false,
    /** The cart products as they came in. */
    val rawProducts: List<MultipleQueryProduct> = emptyList(),
    /** The cart products with the amounts of the last successful pricing. */
    val finalProducts: List<MultipleQueryProduct> = emptyList(),
    /** The activities the session priced with. */
    val promotionActivities: List<ActivityBean> = emptyList(),
    /** The activities the last successful pricing hit, one rule detail each. */
    val hitActivities: List<RuleDetailRes> = emptyList(),
    /** Set when activities the session had hit ended; claimed once through the session. */
    val promotionEndedNoticeId: Long? = null,
)

/**
 * Every pricing ends in one of these cases. Invalid and Unavailable carry the message the session
 * shows as its pricing error.
 */
sealed class PricingResult {
    /** Line and gift prices of one pricing; [subtotal] is what the order pays. */
    data class Success(
        val subtotal: BigDecimal,
        val payableBySource: Map<String, BigDecimal>,
        val giftTotal: BigDecimal,
        val linePrices: Map<String, CheckoutLinePrice>,
        val giftPrices: List<CheckoutGiftPrice>,
        val promotionDiscount: BigDecimal,
        val calculationVersion: String?,
        val activityRates: List<ActivityRateRes> = emptyList(),
        val hitRules: List<RuleDetailRes> = emptyList(),
        val maxDiscount: BigDecimal = BigDecimal.ZERO,
    ) : PricingResult()

    data class Invalid(val message: String) : PricingResult()

    data class Unavailable(val message: String) : PricingResult()
}

sealed class PaymentSnapshotResult {
    /**
     * The snapshot becomes the state's order draft and is handed to the payment callback when the
     * state commits.
     */
    data class Ready(val snapshot: CheckoutPaymentSnapshot) : PaymentSnapshotResult()

    /**
     * The pricing is kept but no draft is left, and the message becomes the pricing error.
     */
    data class Blocked(val message: String) : PaymentSnapshotResult()
}
