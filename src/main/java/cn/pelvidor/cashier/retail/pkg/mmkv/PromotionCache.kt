/*
 * Stores the promotion activity list as one JSON string under the key promotionActivity. The
 * getter parses it through jsonList on every read, and the setter replaces the whole list in a
 * single write.
 */
package cn.pelvidor.cashier.retail.pkg.mmkv

import cn.pelvidor.cashier.retail.pkg.entity.ActivityBean
import cn.pelvidor.lib.common.mmkv.jsonList
import cn.pelvidor.lib.common.mmkv.prefs
import com.google.gson.Gson

/** The store's promotion activities (settings file "promotion_cache"), replaced when they change. */
object PromotionCache {
    internal const val FILE = "promotion_cache"

    var promotionActivity: List<ActivityBean>
        get() = jsonList(FILE, "promotionActivity")
        set(value) {
            prefs(FILE).edit().putString("promotionActivity", Gson().toJson(value)).apply()
        }
}
