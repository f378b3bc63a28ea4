/*
 * Data shapes of the exchange with the promotion engine. A PromotionRequest carries the
 * environment, the buyer, the cart lines, the gift lines and the candidate activities. A
 * PromotionResponse returns priced cart and gift rows, order-level discounts and the candidates of
 * each activity. Lines stay linked across the two through sourceLineId, productSaleNo and cartNo.
 * getUniqueHitRules reduces the cart rows to one rule detail per activity.
 */
package cn.pelvidor.cashier.retail.pkg.entity

import java.util.UUID

/** A promotion activity as the store's activity list holds it. */
data class ActivityBean(
    val activityId: String? = null,
    val activityName: String? = null,
)

/** One pricing request to the promotion engine; [calVersion] ties the response to it. */
data class PromotionRequest(
    val envInfo: EnvInfo,
    val userInfo: UserInfo?,
    val cartItems: List<CartItemReq>,
    val giftItems: List<GiftItemReq>?,
    val activities: List<ActivityInfoReq>,
    val manualSelect: Boolean,
    val calType: Int,
    val manualSelectActivityIds: List<String>?,
    val calVersion: String = UUID.randomUUID().toString(),
)

data class EnvInfo(
    val currentTime: String,
    /** 1 on a public holiday, else 0. */
    val isHoliday: Int,
)

data class UserInfo(
    /** "1": the buyer is a member. */
    val isMember: String,
    val memberLevel: String,
    val isOpenMemberDiscount: String,
    val activityRecord: List<ActivityRecordReq>,
)

/**
 * Counts of how often the buyer has already used one activity, for each period and in total.
 */
data class ActivityRecordReq(
    val activityId: String,
    val todayNum: Int,
    val weekNum: Int,
    val monthNum: Int,
    val total: Int,
)

/**
 * One cart line to price. Amounts and quantities are Doubles, so salesNum can carry a fractional
 * quantity.
 */
data class CartItemReq(
    val brandId: String?,
    val categoryId: String?,
    val cartNo: String,
    val productSaleNo: String,
    val sourceLineId: String,
    val productId: String,
    val specId: String?,
    val productType: List<String>,
    val originAmount: Double,
    val priceAac: Double?,
    val salesNum: Double,
    val originalTotalAmount: Double,
)

/**
 * Same fields as CartItemReq, except that sourceLineId may be null and giftProductRuleIndex is
 * added.
 */
data class GiftItemReq(
    val brandId: String?,
    val categoryId: String?,
    val cartNo: String,
    val productSaleNo: String,
    val sourceLineId: String?,
    val productId: String,
    val specId: String?,
    val productType: List<String>,
    val originAmount: Double,
    val salesNum: Double,
    val originalTotalAmount: Double,
    val priceAac: Double?,
    val giftProductRuleIndex: String,
)

data class ActivityInfoReq(
    val activityId: String,
    val activity: ActivityBean,
    val salesNum: Int,
    val discountFee: Double,
)

/**
 * Comparing calVersion with the request's own tells whether this response answers the latest
 * request. It may be null, and then no such match is possible.
 */
data class PromotionResponse(
    val cartItems: List<CartItemRes>,
    val giftItems: List<GiftItemRes>,
    val orderDiscount: List<OrderDiscountRes>,
    val calVersion: String?,
    val activityArrats: List<ActivityRateRes>,
    val maxDiscount: Double,
)

/** A priced cart row; one requested line may come back split into several rows. */
data class CartItemRes(
    val sourceLineId: String?,
    val productSaleNo: String,
    val productId: String,
    val specId: String?,
    val cartNo: String,
    val originAmount: Double,
    val salesNum: Double,
    val discount: Double,
    val ruleDetail: List<RuleDetailRes>?,
)

/**
 * The gift-row counterpart of CartItemRes, except that salesNum is an Int here.
 */
data class GiftItemRes(
    val sourceLineId: String?,
    val productSaleNo: String,
    val productId: String,
    val specId: String?,
    val cartNo: String,
    val originAmount: Double,
    val salesNum: Int,
    val discount: Double,
    val ruleDetail: List<RuleDetailRes>?,
)

/** The part of a row's discount that one activity gave. */
data class RuleDetailRes(
    val activityId: String,
    val activityType: String?,
    val activityName: String,
    val discountFee: Double,
    val ruleTagType: String? = null,
    val labelText: String? = null,
)

/**
 * One entry of the order-level discounts.
 */
data class OrderDiscountRes(
    val discountFee: Double,
)

/** An activity of the response with the cart items it could apply to. */
data class ActivityRateRes(
    val activityId: String,
    val rawCandidates: List<CartItemReq>,
)

/** The rule details the cart rows hit, one per activity, in the order first hit. */
fun getUniqueHitRules(cartItems: List<CartItemRes>): List<RuleDetailRes> =
    cartItems.flatMap { it.ruleDetail.orEmpty() }.distinctBy { it.activityId }
