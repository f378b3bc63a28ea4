/*
 * An order header whose fields match the x_order columns one for one, so AppDataBase.query can
 * fill it by name.
 */
package cn.pelvidor.cashier.retail.pkg.db.entity

/** An order header (table x_order) with the cart it was taken from. */
class XOrder {
    var orderNo: String = ""
    var orderTime: String = ""
    var storeName: String = ""
    var cashierName: String = ""
    var amt: String = ""
    var prodAmt: String = ""
    var receiveAmt: String = ""
    var discAmt: String = ""
    var paidAmt: String = ""
    var prodPaidAmt: String = ""
    var prodNum: String = ""
    var memberNo: String = ""
    var consumerName: String = ""
    var consumerPhone: String = ""
    var memberCardNo: String = ""
    var memberBalance: String = ""
    var memberPoints: String = ""
    var uesPoints: String = ""
    var givePoints: String = ""
    /**
     * autoSwitch and products have no column, so an order read from x_order always has autoSwitch
     * true and an empty product list.
     */
    var autoSwitch: Boolean = true
    /** The cart products of the order. */
    var products: MutableList<MultipleQueryProduct> = mutableListOf()
}
