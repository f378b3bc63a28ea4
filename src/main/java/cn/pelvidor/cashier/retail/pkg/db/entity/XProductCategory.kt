package cn.pelvidor.cashier.retail.pkg.db.entity

/** A product category of the cashier's category bar. */
data class XProductCategory(
    val categoryId: String = "",
    val categoryName: String = "",
)
