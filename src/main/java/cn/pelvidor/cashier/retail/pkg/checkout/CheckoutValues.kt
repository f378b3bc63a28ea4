/*
 * Defines the values checkout pricing passes along. Cart lines and gift choices go in; per-line
 * and gift prices with their promotion details come out. A quote ties those prices to the
 * revisions they were priced at, and the payment snapshot carries the same order as strings ready
 * for payment. Amounts stay BigDecimal up to the quote and become text in the snapshot.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import java.math.BigDecimal

/** One cart line as the session prices it. */
data class CheckoutLine(
    val sourceLineId: String,
    val productSaleNo: String,
    val detailId: String,
    val productId: String,
    val name: String,
    val shortName: String,
    val productType: String,
    val packageType: String,
    val specType: String,
    val weightWay: String,
    val isTimePrice: Boolean,
    val barCode: String,
    val productImgUrl: String,
    val subNo: String,
    val unitId: String,
    val unitName: String,
    val specId: String,
    val specName: String,
    val categoryId: String,
    val categoryName: String,
    val brandId: String,
    val brandName: String,
    val quantity: BigDecimal,
    val originalUnitPrice: BigDecimal,
    /** The unit price sold at: the manual price when [hasManualPrice]. */
    val finalUnitPrice: BigDecimal,
    val memberUnitPrice: BigDecimal?,
    /** What the line costs before promotions (with its manual price, if any). */
    val subtotal: BigDecimal,
    /** Manual-priced lines keep their price and are not sent to the promotion engine. */
    val hasManualPrice: Boolean,
)

/** A gift the cashier chose for a promotion rule of a main line. */
data class CheckoutGiftSelection(
    val line: CheckoutLine,
    /** "<activityId>_<rule index>". */
    val giftProductRuleIndex: String,
    val mainSourceLineId: String,
)

/** One activity's part of a row's promotion discount. */
data class CheckoutPromotionDetail(
    val activityId: String,
    val activityType: String?,
    val activityName: String,
    val amount: BigDecimal,
    val ruleTagType: String?,
    val labelText: String?,
)

/** A priced row of a line; the engine may split one line into several rows. */
data class CheckoutLineRow(
    val rowId: String,
    val cartNo: String,
    val quantity: BigDecimal,
    val originalAmount: BigDecimal,
    val promotionDiscount: BigDecimal,
    val payableAmount: BigDecimal,
    val promotions: List<CheckoutPromotionDetail>,
)

/**
 * The price of one cart line, keyed by its sourceLineId in the quote. Its payable amount is what
 * the session writes back as the product's total price. Rows, when present, split the line into
 * its priced parts, each with its own quantity and promotions.
 */
data class CheckoutLinePrice(
    val sourceLineId: String,
    val cartNo: String = "",
    val originalAmount: BigDecimal,
    /** How much a manual price took off the original amount. */
    val manualPriceAdjustment: BigDecimal,
    val promotionDiscount: BigDecimal,
    val payableAmount: BigDecimal,
    val promotions: List<CheckoutPromotionDetail>,
    val rows: List<CheckoutLineRow> = emptyList(),
)

/**
 * The price of one gift. Gifts are a list in the quote rather than keyed by a source line, and
 * each carries its own quantity, amounts and promotion details.
 */
data class CheckoutGiftPrice(
    val productSaleNo: String,
    val cartNo: String,
    val productId: String,
    val specId: String,
    val quantity: BigDecimal,
    val originalAmount: BigDecimal,
    val promotionDiscount: BigDecimal,
    val payableAmount: BigDecimal,
    val promotions: List<CheckoutPromotionDetail>,
)

/** A discount the till adds on its own (such as points), outside the promotion engine. */
data class CheckoutLocalDiscount(
    val type: String,
    val amount: BigDecimal,
)

/** The prices of one successful pricing round, tied to the revisions it was priced at. */
data class CheckoutQuote(
    val revision: Long,
    val pricingRevision: Long,
    val linePrices: Map<String, CheckoutLinePrice>,
    val giftPrices: List<CheckoutGiftPrice>,
    val payableAmount: BigDecimal,
    val localDiscounts: List<CheckoutLocalDiscount>,
    val calculationVersion: String?,
)

/** What payment takes: the order's amounts, its detail rows, its discount entries and its header. */
data class CheckoutPaymentSnapshot(
    val sessionId: String,
    val orderNo: String,
    val revision: Long,
    val pricingRevision: Long,
    val calculationVersion: String?,
    val cartOrderAmount: String,
    /** Cart sales plus gift original amounts. */
    val orderAmount: String,
    val payableAmount: String,
    val discountAmount: String,
    val details: List<CheckoutPaymentLineSnapshot>,
    val discounts: List<CheckoutPaymentDiscountSnapshot>,
    /** The order header (an XOrder) as JSON. */
    val orderJson: String,
)

/**
 * One detail row of the payment snapshot, either a cart line or a gift as isGift says. Every
 * amount and quantity is text, and productSaleNo is the value a product-level discount entry uses
 * to point at this row.
 */
data class CheckoutPaymentLineSnapshot(
    val productSaleNo: String,
    val paidAmount: String,
    val promotionAmount: String,
    val allocatedAmount: String,
    val discountAmount: String,
    val activityNames: String,
    val isGift: Boolean,
    val productId: String,
    val productName: String,
    val productType: String,
    val packageType: String,
    val specType: String,
    val weightWay: String,
    /** "1" for a time-priced product, else "0". */
    val isTimePrice: String,
    val barCode: String,
    val productImgUrl: String,
    val subNo: String,
    val unitId: String,
    val unitName: String,
    val shortName: String,
    val specId: String,
    val specName: String,
    val categoryId: String,
    val categoryName: String,
    val brandId: String,
    val brandName: String,
    val quantity: String,
    val originalPrice: String,
    val originalAmount: String,
    val salesAmount: String,
    val salePrice: String,
    val detailId: String,
)

/**
 * One discount entry of the payment snapshot. An order-level entry has an empty productSaleNo,
 * while a product-level entry names the detail row it belongs to; the optional tag type and label
 * default to null.
 */
data class CheckoutPaymentDiscountSnapshot(
    val activityType: String,
    /** "1" order level, "2" product level. */
    val discountLevel: String,
    /** The detail row the discount belongs to; "" for the whole order. */
    val productSaleNo: String,
    val amount: String,
    val activityName: String,
    val activityId: String,
    val ruleTagType: String? = null,
    val labelText: String? = null,
)
