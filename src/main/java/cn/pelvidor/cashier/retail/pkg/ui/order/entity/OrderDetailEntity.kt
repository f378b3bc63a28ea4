/*
 * Holds one order response, sale or refund, as nullable text fields, numbers included, so parsing
 * is left to whoever reads them. Products, payments and discounts come as nested lists, and
 * refunds have their own product and payment lists. getAllQuantity parses each saleQuantity as
 * BigDecimal and counts a missing or unparseable one as zero. It prints the sum without trailing
 * zeros: "2" and "1.50" give "3.5", and a null or empty list gives "0".
 */
package cn.pelvidor.cashier.retail.pkg.ui.order.entity

import java.math.BigDecimal

/** 订单详情（订单接口返回），销售单或退款单。 */
data class OrderDetailEntity(
    val orderNo: String? = null,
    val orderTime: String? = null,
    val storeName: String? = null,
    val cashierName: String? = null,
    val amt: String? = null,
    val discAmt: String? = null,
    val paidAmt: String? = null,
    val consumerName: String? = null,
    val consumerPhone: String? = null,
    val uesPoints: String? = null,
    val givePoints: String? = null,
    val memberPoints: String? = null,
    val memberBalance: String? = null,
    val preQCode: String? = null,
    val isRefoundOrder: Boolean = false,
    val prodDetailList: List<ProdDetail>? = null,
    val refundProdDetailList: List<ProdDetail>? = null,
    val payFlowList: List<PayFlow>? = null,
    val refundPayFlowList: List<PayFlow>? = null,
    val discDetailList: List<DiscDetail>? = null,
) {
    /**
     * One product row of the order; quantity, prices and subtotal stay as the text received.
     */
    data class ProdDetail(
        val productName: String? = null,
        val saleQuantity: String? = null,
        val unitName: String? = null,
        val prodSubtotalAmt: String? = null,
        val prodPrice: String? = null,
        val prodUnitAmt: String? = null,
    )

    /**
     * One payment line: the payment method's name and the amount paid with it, as text.
     */
    data class PayFlow(val payName: String? = null, val paidAmt: String? = null)

    data class DiscDetail(val activityType: String? = null, val discAmt: String? = null)

    /** 商品总件数：各行数量之和。 */
    fun getAllQuantity(list: List<ProdDetail>?): String =
        list.orEmpty().sumOf { it.saleQuantity?.toBigDecimalOrNull() ?: BigDecimal.ZERO }
            .stripTrailingZeros().toPlainString()
}
