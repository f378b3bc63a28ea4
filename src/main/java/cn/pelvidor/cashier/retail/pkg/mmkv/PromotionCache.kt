package cn.pelvidor.cashier.retail.pkg.mmkv

import cn.pelvidor.cashier.retail.pkg.entity.ActivityBean
import cn.pelvidor.lib.common.mmkv.prefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The store's promotion activities (settings file "promotion_cache"), replaced when they change. */
object PromotionCache {
    internal const val FILE = "promotion_cache"

    var promotionActivity: List<ActivityBean>
        get() = prefs(FILE).getString("promotionActivity", null)
            ?.let { Gson().fromJson<List<ActivityBean>>(it, object : TypeToken<List<ActivityBean>>() {}.type) }
            .orEmpty()
        set(value) {
            prefs(FILE).edit().putString("promotionActivity", Gson().toJson(value)).apply()
        }
}
