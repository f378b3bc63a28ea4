package cn.pelvidor.cashier.retail.pkg.db.entity

import java.math.BigDecimal

/** A product in the cashier's cart: the product's data with the quantity and prices of its cart line. */
data class MultipleQueryProduct(
    val id: String = "",
    val productSaleNo: String = "",
    /** The cart line this product row stands for. */
    val sourceLineId: String = "",
    val detailId: String = "",
    val name: String = "",
    val shortName: String = "",
    /** "0" standard, "1" weighed or counted (see [weightWay]), "2" combined. */
    val productType: String = "",
    val packageType: String = "",
    val specType: String = "",
    /** "1" or "2": sold by weight. */
    val weightWay: String = "",
    val isTimePrice: Boolean = false,
    val barCode: String = "",
    val productImgUrl: String = "",
    val subNo: String = "",
    val unitId: String = "",
    val unitName: String = "",
    val specId: String = "",
    val specName: String = "",
    val categoryId: String = "",
    val categoryName: String = "",
    val brandId: String = "",
    val brandName: String = "",
    /** Unit price before any change. */
    val originalPrice: String = "0",
    /** Unit price sold at: the manual price when [isSingleBargain]. */
    val price: String = "0",
    val memberPrice: String? = null,
    /** Quantity, or weight for a weighed product. */
    val amount: BigDecimal = BigDecimal.ZERO,
    val totalPrice: String = "0",
    val originalTotalPrice: String = "0",
    val isGift: Boolean = false,
    /** The cashier changed this line's price by hand. */
    val isSingleBargain: Boolean = false,
) {
    /** Weighed products, which count as one item whatever their weight. */
    fun isNonStandardProduct(): Boolean = productType == "1" && weightWay in setOf("1", "2")
}
