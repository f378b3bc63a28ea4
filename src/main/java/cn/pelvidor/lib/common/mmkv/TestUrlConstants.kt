/*
 * Builds each environment's addresses from one host plus fixed paths that end in "/". Only the
 * online environment takes the release key. The arguments in config follow the order of the
 * TestUrlConfig constructor, so adding a field means adding one at the same position here.
 */
package cn.pelvidor.lib.common.mmkv

/** The environments the address screen offers (example addresses). */
object TestUrlConstants {
    val UAT_CONFIG = config(false, "https://uat.cashier.example")
    val TEST_CONFIG = config(false, "https://test.cashier.example")
    val ONLINE_CONFIG = config(true, "https://cashier.example")

    private fun config(isReleaseKey: Boolean, host: String) = TestUrlConfig(
        isReleaseKey,
        "$host/login/",
        "$host/api/",
        "$host/new-api/",
        "$host/pay/",
        "$host/order/",
        "$host/fc/",
        "$host/h5/",
        "$host/core/",
        "$host/crm/",
        "$host/market/",
        "$host/oss/",
    )
}
