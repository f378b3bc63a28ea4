/*
 * Keeps the cashier's local SQLite store. The helper creates the tables from SCHEMA on first open
 * and hands out small DAO objects that wrap it. Every read goes through query, which turns each
 * row into an entity by matching column names to field names through Gson. A single instance is
 * shared across the process through getDatabase.
 */
package cn.pelvidor.cashier.retail.pkg.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cn.pelvidor.cashier.retail.pkg.db.dao.XOrderDao
import cn.pelvidor.cashier.retail.pkg.db.dao.XOrderDetailDao
import cn.pelvidor.cashier.retail.pkg.db.dao.XOrderDiscountDao
import cn.pelvidor.cashier.retail.pkg.db.dao.XOrderFlowDao
import cn.pelvidor.cashier.retail.pkg.db.dao.XPrintTemplateDao
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject

/** 收银本地库：小票模板、订单、订单商品、支付流水、优惠明细。 */
class AppDataBase private constructor(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet. The statements run in
     * SCHEMA order, so an existing install never sees a later change to SCHEMA unless VERSION
     * changes.
     */
    override fun onCreate(db: SQLiteDatabase) {
        SCHEMA.forEach(db::execSQL)
    }

    // Version 1 is the only schema so far: there is nothing to migrate.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Each call builds a new DAO around this helper, and the DAO holds no other state, so callers
     * can keep one or ask again freely.
     */
    fun xPrintTemplateDao() = XPrintTemplateDao(this)
    fun xOrderDao() = XOrderDao(this)
    fun xOrderDetailDao() = XOrderDetailDao(this)
    fun xOrderFlowDao() = XOrderFlowDao(this)
    fun xOrderDiscountDao() = XOrderDiscountDao(this)

    /** Runs the query with its values bound as parameters; each row becomes a [T] by column name. */
    internal fun <T> query(type: Class<T>, sql: String, vararg args: String): List<T> =
        readableDatabase.rawQuery(sql, args).use { c ->
            val rows = ArrayList<T>()
            while (c.moveToNext()) {
                val row = JsonObject()
                // Every column is read with getString, so an INTEGER column such as type arrives
                // as "1", and Gson turns it back into a number when the target field is an Int. A
                // NULL column adds no property, so that field keeps the value the entity's
                // constructor gives it. Columns the entity lacks, such as id for XOrderDetail, are
                // ignored.
                for (i in 0 until c.columnCount) c.getString(i)?.let { row.addProperty(c.getColumnName(i), it) }
                rows.add(gson.fromJson(row, type))
            }
            rows
        }

    companion object {
        private const val NAME = "x_cashier.db"
        private const val VERSION = 1
        private val gson = Gson()

        private val SCHEMA = listOf(
            "CREATE TABLE x_print_template (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, used INTEGER NOT NULL DEFAULT 0, content TEXT)",
            "CREATE TABLE x_order (orderNo TEXT PRIMARY KEY, orderTime TEXT, storeName TEXT, cashierName TEXT, amt TEXT, prodAmt TEXT, receiveAmt TEXT, discAmt TEXT, paidAmt TEXT, prodPaidAmt TEXT, prodNum TEXT, memberNo TEXT, consumerName TEXT, consumerPhone TEXT, memberCardNo TEXT, memberBalance TEXT, memberPoints TEXT, uesPoints TEXT, givePoints TEXT)",
            "CREATE TABLE x_order_detail (id INTEGER PRIMARY KEY AUTOINCREMENT, orderNo TEXT NOT NULL, productName TEXT, specName TEXT, unitName TEXT, quantity TEXT, salesQuantity TEXT, weightWay TEXT, prodPrice TEXT, prodUnitAmt TEXT, prodSubtotalAmt TEXT)",
            "CREATE TABLE x_order_flow (id INTEGER PRIMARY KEY AUTOINCREMENT, orderNo TEXT NOT NULL, payName TEXT, paidAmt TEXT)",
            "CREATE TABLE x_order_discount (id INTEGER PRIMARY KEY AUTOINCREMENT, orderNo TEXT NOT NULL, activityType TEXT, discAmt TEXT)",
        )

        @Volatile
        private var instance: AppDataBase? = null

        /**
         * The second null check inside the lock keeps two threads that both saw null from each
         * building a helper. Utils.getApp() supplies the application context rather than any
         * screen's.
         */
        fun getDatabase(): AppDataBase = instance ?: synchronized(this) {
            instance ?: AppDataBase(Utils.getApp()).also { instance = it }
        }
    }
}
