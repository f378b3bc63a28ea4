/*
 * Maps the type codes of discount entries to their display names.
 */
package cn.pelvidor.cashier.retail.pkg.state

/** Discount types of an order's discount entries, by their code. */
enum class ActivityType(val type: String, val typeName: String) {
    GIFT("6", "赠品优惠"),
    PROMOTION("7", "商品促销"),
    SINGLE_BARGAIN("8", "单品改价"),
    VIP_PRICE("10", "会员价"),
    POINTS("11", "积分抵扣");

    /**
     * For example, "11" gives 积分抵扣, while null or "9" gives an empty string, because no entry has
     * that code.
     */
    companion object {
        /** The type name for a code; an unknown code has no name (""). */
        fun fromTypeByStr(type: String?): String = entries.firstOrNull { it.type == type }?.typeName.orEmpty()
    }
}
