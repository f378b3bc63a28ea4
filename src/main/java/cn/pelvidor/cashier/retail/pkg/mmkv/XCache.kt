package cn.pelvidor.cashier.retail.pkg.mmkv

import cn.pelvidor.lib.common.mmkv.prefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Store settings of the retail app (settings file "x_cache"), saved when the store signs in. */
object XCache {
    internal const val FILE = "x_cache"

    /** Public holidays as yyyy-MM-dd ranges, both ends inclusive. */
    val holidayTimeRanges: List<HolidayTimeRange>
        get() = prefs(FILE).getString("holidayTimeRanges", null)
            ?.let { Gson().fromJson<List<HolidayTimeRange>>(it, object : TypeToken<List<HolidayTimeRange>>() {}.type) }
            .orEmpty()

    /** Each is null while it was never saved, so callers can fall back to sample text. */
    fun getStoreName(): String? = prefs(FILE).getString("storeName", null)
    fun getStoreAddress(): String? = prefs(FILE).getString("storeAddress", null)
    fun getStorePhone(): String? = prefs(FILE).getString("storePhone", null)
    fun getStoreQRCode(): String? = prefs(FILE).getString("storeQRCode", null)
}

data class HolidayTimeRange(val startTime: String?, val endTime: String?)
