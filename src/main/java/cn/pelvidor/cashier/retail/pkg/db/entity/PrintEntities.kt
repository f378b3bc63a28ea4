/*
 * Entity classes for the print template table and the order child tables. AppDataBase.query fills
 * them by matching column names to these var names, so a field is filled only if its name equals
 * its column's. The integer columns reach type and used as text, and Gson converts them.
 */
package cn.pelvidor.cashier.retail.pkg.db.entity

import cn.pelvidor.cashier.retail.pkg.bean.XPrintTemplateResp
import com.google.gson.Gson

/** 小票模板的类型。 */
enum class TemplateType(val value: Int) {
    CASHIER_TICKET(1),
}

/** 一个小票模板（table x_print_template）；[used] 1 为正在使用。 */
class XPrintTemplate {
    var type: Int = 0
    var used: Int = 0
    var content: String = ""

    /**
     * Parses content as JSON on every call, and an empty content gives null.
     */
    fun contentData(): XPrintTemplateResp? = Gson().fromJson(content, XPrintTemplateResp::class.java)
}

/** 订单商品（table x_order_detail）。weightWay "1" 为称重，其数量在 salesQuantity。 */
class XOrderDetail {
    var orderNo: String = ""
    var productName: String = ""
    var specName: String = ""
    var unitName: String = ""
    var quantity: String = ""
    var salesQuantity: String = ""
    var weightWay: String = ""
    var prodPrice: String = ""
    var prodUnitAmt: String = ""
    var prodSubtotalAmt: String = ""
}

/** 订单支付流水（table x_order_flow）。 */
class XOrderFlow {
    var orderNo: String = ""
    var payName: String = ""
    var paidAmt: String = ""
}

/** 订单优惠明细（table x_order_discount）；activityType "11" 为积分抵扣。 */
class XOrderDiscount {
    var orderNo: String = ""
    var activityType: String = ""
    var discAmt: String = ""
}
