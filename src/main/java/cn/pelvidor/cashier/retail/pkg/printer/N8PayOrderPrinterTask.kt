/*
 * Wraps already-encoded receipt bytes in a PrintTask, and run hands them to the printer as they
 * are, with no further encoding.
 */
package cn.pelvidor.cashier.retail.pkg.printer

import cn.pelvidor.lib.common.devices.printer.BuiltInPrinter
import cn.pelvidor.lib.common.devices.printer.PrintTask

/** N8 自带打印机打印一张小票（ESC/POS 字节）。 */
class N8PayOrderPrinterTask(private val data: ByteArray) : PrintTask() {
    override fun run(printer: BuiltInPrinter) {
        printer.print(data)
    }
}
