package cn.pelvidor.cashier.retail.pkg.printer.tickets.bean

/** 小票上的一件商品：名称、数量、单位、小计、单价、成交单价。 */
data class GoodsBean(
    val name: String,
    val quantity: String,
    val unit: String,
    val subtotal: String,
    val price: String,
    val unitAmt: String,
)

/** 一种支付方式及其金额。 */
data class PaymentMethod(val name: String, val amount: String)

/** 票头：下单时间、单号、收银员。 */
data class TicketHeaderInfo(val orderTime: String, val orderNo: String, val cashierName: String)

/** 结算：件数、合计、优惠。 */
data class CheckoutInfo(val prodNum: String, val amt: String, val discAmt: String)

/** 会员信息（已脱敏）。 */
data class MemberInfo(
    val name: String,
    val phone: String,
    val pointsOrderCosumption: String,
    val pointsCumulative: String,
    val pointsAvailable: String,
    val balanceConsumption: String,
    val balanceTotal: String,
)

/** 票尾：门店地址、电话、条码（订单号）。 */
data class ReceiptFooterInfo(val address: String, val phone: String, val barcode: String)
