/*
 * Builds the shift handover slip as print rows. It prints the store name and title, the cashier
 * and shift times, the order count with sale and refund amounts, then one row per payment method
 * in bean.payList order.
 */
package cn.pelvidor.cashier.retail.pkg.tickets

import cn.pelvidor.cashier.retail.pkg.mmkv.XCache
import cn.pelvidor.cashier.retail.pkg.ui.shift.entity.ShiftPrintBean
import cn.pelvidor.widget.ticktes.BasePrintTemplateCommand
import cn.pelvidor.widget.ticktes.PrintRowEntity
import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.CENTER

/** 交班单。 */
class ShiftCommand : BasePrintTemplateCommand() {

    fun getShiftData(bean: ShiftPrintBean): List<PrintRowEntity> = buildList {
        // A store name that was never saved prints as an empty title row.
        text(XCache.getStoreName().orEmpty(), align = CENTER, big = true)
        text("交班单", align = CENTER)
        line()
        text("收银员：${bean.cashierName}")
        text("开始时间：${bean.startTime}")
        text("结束时间：${bean.endTime}")
        line()
        text("订单数", bean.orderNum)
        text("销售金额", bean.saleAmt)
        text("退款金额", bean.refundAmt)
        line()
        bean.payList.forEach { text(it.name, it.amount) }
        line()
    }
}
