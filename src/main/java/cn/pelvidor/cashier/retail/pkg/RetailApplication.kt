/*
 * Starts the app process. On creation it readies the promotion engine first. It then registers a
 * printer with the print-task manager and a cloud printing service with the printer finder, each
 * backed by a file in the app's private files directory. Last, it connects every saved printer
 * inside a coroutine, so onCreate returns without waiting for those connections.
 */
package cn.pelvidor.cashier.retail.pkg

import android.app.Application
import cn.pelvidor.cashier.retail.pkg.engine.PromotionManager
import cn.pelvidor.lib.common.devices.printer.N8PrinterStandIn
import cn.pelvidor.lib.common.devices.printer.PrintTaskManager
import cn.pelvidor.lib.common.service.CloudPrinterStandIn
import cn.pelvidor.lib.common.service.FindPrinterService
import cn.pelvidor.lib.device.printer.PrinterManager
import cn.pelvidor.widget.export.WidgetService
import com.drake.net.utils.scope
import java.io.File

/**
 * The app's start: readies the promotion engine, registers the N8 built-in printer and the cloud
 * printing service (stand-ins here, writing to files under filesDir) and connects the saved printers.
 */
class RetailApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PromotionManager.init()
        PrintTaskManager.register(N8PrinterStandIn(File(filesDir, "n8-printer.bin")))
        FindPrinterService.register(CloudPrinterStandIn(File(filesDir, "cloud-printer.txt")))
        scope { WidgetService.getInstance().getAllPrinters().forEach { PrinterManager.connect(it) } }
    }
}
