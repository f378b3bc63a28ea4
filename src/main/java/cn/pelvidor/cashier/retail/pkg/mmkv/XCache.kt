/*
 * Read access to the store settings in the x_cache file. Each string getter reads one key and
 * returns null when that key is absent. holidayTimeRanges is parsed from a JSON list on every
 * read.
 */
package cn.pelvidor.cashier.retail.pkg.mmkv

import cn.pelvidor.lib.common.mmkv.jsonList
import cn.pelvidor.lib.common.mmkv.prefs

/** Store settings of the retail app (settings file "x_cache"), saved when the store signs in. */
object XCache {
    internal const val FILE = "x_cache"

    /** Public holidays as yyyy-MM-dd ranges, both ends inclusive. */
    val holidayTimeRanges: List<HolidayTimeRange>
        get() = jsonList(FILE, "holidayTimeRanges")

    /** Each is null while it was never saved, so callers can fall back to sample text. */
    fun getStoreName(): String? = prefs(FILE).getString("storeName", null)
    fun getStoreAddress(): String? = prefs(FILE).getString("storeAddress", null)
    fun getStorePhone(): String? = prefs(FILE).getString("storePhone", null)
    fun getStoreQRCode(): String? = prefs(FILE).getString("storeQRCode", null)
}

/**
 * Either end of a range may be null.
 */
data class HolidayTimeRange(val startTime: String?, val endTime: String?)
