/*
 * Reads the store's saved values straight from its settings file.
 */
package cn.pelvidor.lib.common.mmkv

/** Values saved when the store signs in (settings file "init_cache"). */
object InitCache {
    internal const val FILE = "init_cache"

    /**
     * Gives "" when the store code was never saved.
     */
    fun getStoreCode(): String = prefs(FILE).getString("storeCode", null).orEmpty()
}
