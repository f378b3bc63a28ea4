// Stand-in for the N8 cashier's built-in receipt printer (a device driver that can't be had here):
// appends the ESC/POS bytes of each ticket it is given to a file.
package cn.pelvidor.lib.common.devices.printer

import java.io.File

class N8PrinterStandIn(private val out: File) : BuiltInPrinter {
    @Synchronized
    override fun print(data: ByteArray) {
        out.appendBytes(data)
    }
}
