package cn.pelvidor.cashier.retail.pkg.ui.shift.entity

import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.PaymentMethod

/** 交班单数据：收银员的一个班次及其收款汇总。 */
data class ShiftPrintBean(
    val cashierName: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val orderNum: String = "",
    val saleAmt: String = "",
    val refundAmt: String = "",
    val payList: List<PaymentMethod> = emptyList(),
)
