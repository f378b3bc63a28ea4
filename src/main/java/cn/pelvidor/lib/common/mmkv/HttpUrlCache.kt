/*
 * Each address is read and written through StringPref under its own property name in the shared
 * settings file. A read of a key never saved gives "". Writes go through apply.
 */
package cn.pelvidor.lib.common.mmkv

/** The server addresses requests go to (settings file "http_url_cache"); empty until saved. */
object HttpUrlCache {
    private const val FILE = "http_url_cache"

    var loginUrl by StringPref(FILE)
    var apiUrl by StringPref(FILE)
    var newApiUrl by StringPref(FILE)
    var payUrl by StringPref(FILE)
    var orderUrl by StringPref(FILE)
    var fcUrl by StringPref(FILE)
    var h5RoutUrl by StringPref(FILE)
    var coreUrl by StringPref(FILE)
    var crmUrl by StringPref(FILE)
    var marketUrl by StringPref(FILE)
    var ossUrl by StringPref(FILE)
}
