package cn.pelvidor.cashier.retail.pkg.ui.member

import cn.pelvidor.lib.common.mmkv.InitCache

/** Builds the scan-code member registration URL for the current store. */
internal object MemberScanCodeRegisterUrl : () -> String {
    override fun invoke(): String {
        // Reads the store code on every call rather than caching it once.
        return "https://qr-cashier.example/dispatcher?type=register&platform=retail&store_code=${InitCache.getStoreCode()}"
    }
}
