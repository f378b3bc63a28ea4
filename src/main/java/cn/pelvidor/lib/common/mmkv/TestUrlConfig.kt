package cn.pelvidor.lib.common.mmkv

/** One environment's addresses; [isReleaseKey] tells whether it takes the release key pair. */
data class TestUrlConfig(
    val isReleaseKey: Boolean,
    val loginUrl: String,
    val baseUrl: String,
    val baseNewUrl: String,
    val payUrl: String,
    val orderUrl: String,
    val fcUrl: String,
    val h5RoutUrl: String,
    val coreUrl: String,
    val crmUrl: String,
    val marketUrl: String,
    val ossUrl: String,
)
