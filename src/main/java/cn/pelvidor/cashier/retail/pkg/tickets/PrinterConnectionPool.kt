/*
 * Chooses how receipt rows are encoded for a printer. The when branches are tested in order, so a
 * cloud printer gets text even on an N8.
 */
package cn.pelvidor.cashier.retail.pkg.tickets

import cn.pelvidor.lib.common.devices.isN8
import cn.pelvidor.lib.common.entity.PrintDevice
import cn.pelvidor.widget.ticktes.BasePrintTemplateCommand
import cn.pelvidor.widget.ticktes.BasePrintTemplateCommand.PrintResult
import cn.pelvidor.widget.ticktes.PrintRowEntity

/** 按打印机把小票行编码成它要的内容。 */
object PrinterConnectionPool {

    /** 云打印机得文本；N8 自带打印机（N8 上的空白设备）得 ESC/POS 字节；网口、蓝牙打印机得 ESC/POS 字节。 */
    fun getReceiptPrintContent(data: List<PrintRowEntity>, device: PrintDevice): PrintResult = when {
        device.connectionType == PrintDevice.CLOUD -> PrintResult.CloudContent(BasePrintTemplateCommand.toCloudContent(data))
        // Only on an N8 does an empty connectId mark the built-in printer, which gets one byte
        // array instead of a list.
        isN8() && device.connectId.isEmpty() -> PrintResult.N8ByteData(BasePrintTemplateCommand.toEscPos(data))
        else -> PrintResult.ByteData(listOf(BasePrintTemplateCommand.toEscPos(data)))
    }
}
