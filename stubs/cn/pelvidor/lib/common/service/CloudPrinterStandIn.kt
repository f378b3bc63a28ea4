// Stand-in for the cloud printing service (a printer-commanding service that can't be reached here):
// enrols each printer serial it is asked about under its own cloud id, and appends each ticket it is
// sent, headed by cloud id, connection type and serial, to a file.
package cn.pelvidor.lib.common.service

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class CloudPrinterStandIn(private val out: File) : FindPrinterService {
    private val cloudIds = ConcurrentHashMap<String, String>()

    @Synchronized
    override fun getCloudId(sn: String): String = cloudIds.getOrPut(sn) { "cloud-${cloudIds.size + 1}" }

    @Synchronized
    override fun printOrder(data: ByteArray, content: String, cloudId: String, connectionType: Int, sn: String) {
        out.appendText("[$cloudId $connectionType $sn]\n$content\n")
    }
}
