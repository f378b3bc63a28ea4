/*
 * Describes a saved printer. connectionType takes one of the companion constants, and port
 * defaults to 9100. PrinterManager uses connectId as the key for open ports.
 */
package cn.pelvidor.lib.common.entity

/**
 * 已保存的打印机。A blank one stands for the N8's built-in printer.
 * [deviceSubType] "1" prints sales tickets; [ip]/[port] reach a network printer, [macAddress] a
 * Bluetooth one, [deviceSn] a cloud one.
 */
data class PrintDevice(
    val id: String = "",
    val connectId: String = "",
    val deviceSn: String = "",
    val connectionType: Int = 0,
    val deviceSubType: String = "",
    val ip: String = "",
    val port: Int = 9100,
    val macAddress: String = "",
) {
    companion object {
        /**
         * Codes for connectionType. The default 0 matches none of them.
         */
        const val NETWORK = 1
        const val BLUETOOTH = 2
        const val CLOUD = 3
    }
}
