/*
 * Holds one shared current order, and @Volatile makes each reassignment visible to every thread.
 */
package cn.pelvidor.cashier.retail.pkg.ui.cashier.manager

import cn.pelvidor.cashier.retail.pkg.db.entity.XOrder

/** Holds the cashier's current order and its cart. */
object OrderManager {
    @Volatile
    var xOrder: XOrder? = null
}
