/*
 * Gives a process-wide point for cloud printing. getInstance returns null until register is
 * called, so callers must handle null.
 */
package cn.pelvidor.lib.common.service

/** 云打印服务：按云打印机 id 下发小票内容。None until the app's start registers one. */
interface FindPrinterService {

    fun printOrder(data: ByteArray, content: String, cloudId: String, connectionType: Int, sn: String)

    /** The cloud id the service knows the printer with this serial number by. */
    fun getCloudId(sn: String): String?

    companion object {
        // Volatile, so a service registered on one thread is seen on others; a later register
        // replaces the earlier service.
        @Volatile
        private var instance: FindPrinterService? = null

        fun getInstance(): FindPrinterService? = instance

        fun register(service: FindPrinterService) {
            instance = service
        }
    }
}
