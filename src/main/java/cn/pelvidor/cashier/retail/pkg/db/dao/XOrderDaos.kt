/*
 * Read-only DAOs over the AppDataBase tables. Each method binds its argument as a query parameter
 * and hands the SQL to AppDataBase.query, which maps the rows onto entity classes by column name.
 * The order DAOs all key on orderNo, so one order number fetches the header, its products, its
 * payments and its discounts.
 */
package cn.pelvidor.cashier.retail.pkg.db.dao

import cn.pelvidor.cashier.retail.pkg.db.AppDataBase
import cn.pelvidor.cashier.retail.pkg.db.entity.XOrder
import cn.pelvidor.cashier.retail.pkg.db.entity.XOrderDetail
import cn.pelvidor.cashier.retail.pkg.db.entity.XOrderDiscount
import cn.pelvidor.cashier.retail.pkg.db.entity.XOrderFlow
import cn.pelvidor.cashier.retail.pkg.db.entity.XPrintTemplate

class XPrintTemplateDao(private val db: AppDataBase) {
    /** 正在使用的该类型模板。 */
    fun getUsed(type: Int): List<XPrintTemplate> =
        db.query(XPrintTemplate::class.java, "SELECT * FROM x_print_template WHERE type = ? AND used = 1 ORDER BY id", type.toString())
}

class XOrderDao(private val db: AppDataBase) {
    /**
     * orderNo is the table's primary key, so at most one row matches, and null means there is no
     * such order.
     */
    fun findByOrderNo(orderNo: String): XOrder? =
        db.query(XOrder::class.java, "SELECT * FROM x_order WHERE orderNo = ? LIMIT 1", orderNo).firstOrNull()
}

class XOrderDetailDao(private val db: AppDataBase) {
    fun findByOrderNo(orderNo: String): List<XOrderDetail> =
        db.query(XOrderDetail::class.java, "SELECT * FROM x_order_detail WHERE orderNo = ? ORDER BY id", orderNo)
}

class XOrderFlowDao(private val db: AppDataBase) {
    fun findByOrderNo(orderNo: String): List<XOrderFlow> =
        db.query(XOrderFlow::class.java, "SELECT * FROM x_order_flow WHERE orderNo = ? ORDER BY id", orderNo)
}

class XOrderDiscountDao(private val db: AppDataBase) {
    fun findByOrderNo(orderNo: String): List<XOrderDiscount> =
        db.query(XOrderDiscount::class.java, "SELECT * FROM x_order_discount WHERE orderNo = ? ORDER BY id", orderNo)
}
