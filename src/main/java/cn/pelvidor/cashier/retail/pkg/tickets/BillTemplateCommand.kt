/*
 * Lays out a sale bill as a list of print rows. getMiddleData walks the bill from top to bottom:
 * title, header, goods, totals, payments, member and footer. Each optional block prints only when
 * its flag in the store's XPrintTemplateResp is on. Rows are added through the base class's text,
 * line and code helpers, giving a list that PrinterConnectionPool can encode for each printer.
 */
package cn.pelvidor.cashier.retail.pkg.tickets

import cn.pelvidor.cashier.retail.pkg.bean.XPrintTemplateResp
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.CheckoutInfo
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.GoodsBean
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.MemberInfo
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.PaymentMethod
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.ReceiptFooterInfo
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.TicketHeaderInfo
import cn.pelvidor.widget.ticktes.BasePrintTemplateCommand
import cn.pelvidor.widget.ticktes.PrintRowEntity
import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.BARCODE
import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.CENTER
import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.QR_CODE

/** 结账单/销售单/退款单：按模板把票据数据排成行。 */
class BillTemplateCommand : BasePrintTemplateCommand() {

    /**
     * 票据数据。[tag] 为票名；[showTableNum] 时在票名下印 [reprintTag]；[showPreQCode] 时印 [preQCode] 二维码。
     */
    data class BillData(
        val storeName: String,
        val tag: String,
        val ticketHeaderInfo: TicketHeaderInfo,
        val productList: List<GoodsBean>,
        val checkoutInfo: CheckoutInfo,
        val paidAmt: String,
        val paymentMethod: List<PaymentMethod>,
        val memberInfo: MemberInfo?,
        val footerInfo: ReceiptFooterInfo,
        val preQCode: String,
        val showPreQCode: Boolean = false,
        val reprintTag: String? = null,
        val showTableNum: Boolean = false,
    )

    fun getMiddleData(data: BillData, template: XPrintTemplateResp): List<PrintRowEntity> = buildList {
        if (template.showStoreName) text(data.storeName, align = CENTER, big = true)
        text(data.tag, align = CENTER)
        /**
         * Both conditions must hold, so showTableNum with a blank reprintTag prints nothing. The
         * null check also lets reprintTag pass as non-null.
         */
        if (data.showTableNum && !data.reprintTag.isNullOrBlank()) text(data.reprintTag, align = CENTER, big = true)
        line()
        val header = data.ticketHeaderInfo
        if (template.showOrderTime) text("时间：${header.orderTime}")
        if (template.showOrderNo) text("单号：${header.orderNo}")
        if (template.showCashier) text("收银员：${header.cashierName}")
        line()
        /**
         * The column header and every goods row follow the same showUnitPrice choice, so the
         * columns line up: four with the unit price, three without.
         */
        if (template.showUnitPrice) text("商品", "数量", "单价", "小计") else text("商品", "数量", "小计")
        data.productList.forEach {
            // Each product takes two rows: its name alone, then an empty first column with
            // quantity and unit joined. For example, "2" and "kg" give "2kg".
            text(it.name)
            if (template.showUnitPrice) text("", it.quantity + it.unit, it.price, it.subtotal)
            else text("", it.quantity + it.unit, it.subtotal)
        }
        line()
        val checkout = data.checkoutInfo
        text("件数", checkout.prodNum)
        text("合计", checkout.amt)
        text("优惠", checkout.discAmt)
        text("实付", data.paidAmt)
        if (template.showPayment) data.paymentMethod.forEach { text(it.name, it.amount) }
        val member = data.memberInfo
        /**
         * The member block needs both the template flag and a member, so a bill without a member
         * skips the block and its separator line.
         */
        if (template.showMember && member != null) {
            line()
            text("会员", member.name)
            text("手机号", member.phone)
            text("本单消费积分", member.pointsOrderCosumption)
            text("累计积分", member.pointsCumulative)
            text("可用积分", member.pointsAvailable)
            text("余额消费", member.balanceConsumption)
            text("余额", member.balanceTotal)
        }
        line()
        val footer = data.footerInfo
        if (template.showStoreAddress) text("地址：${footer.address}")
        if (template.showStorePhone) text("电话：${footer.phone}")
        /**
         * An empty barcode is skipped even when the template asks for one, since there is nothing
         * to encode.
         */
        if (template.showOrderBarcode && footer.barcode.isNotEmpty()) code(BARCODE, footer.barcode)
        if (data.showPreQCode && template.showQrCode) code(QR_CODE, data.preQCode)
        if (template.footerText.isNotEmpty()) text(template.footerText, align = CENTER)
    }
}
