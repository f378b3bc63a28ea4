/*
 * Opens ESC/POS connections to network and Bluetooth printers through the gprinter library and
 * keeps the open ports in a map keyed by connectId. connect runs on the IO dispatcher and adds a
 * port only after openPort reports success. The port's disconnect callback removes it again. print
 * sends one job's bytes on an open port and turns any failure, thrown or reported, into FAILURE.
 * Cloud and built-in printers are not handled here.
 */
package cn.pelvidor.lib.device.printer

import cn.pelvidor.lib.base.log.logD
import cn.pelvidor.lib.base.log.logW
import cn.pelvidor.lib.common.entity.PrintDevice
import com.gprinter.bean.PrinterDevices
import com.gprinter.io.BluetoothPort
import com.gprinter.io.EthernetPort
import com.gprinter.io.PortManager
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.HexUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** 一次打印：发给打印机的字节。 */
class PrintJob(val data: ByteArray)

/** 小票打印机的连接与打印（ESC/POS）。 */
object PrinterManager {
    private const val TAG = "PrinterManager"

    /** 已连接打印机的端口，按 [PrintDevice.connectId]；断开时移除。 */
    val connectedPrinters = ConcurrentHashMap<String, PortManager>()

    enum class PrinterResponse { SUCCESS, FAILURE }

    /** Opens the printer's port (network or Bluetooth) and, once it is open, lists it as connected. */
    suspend fun connect(device: PrintDevice): Boolean = withContext(Dispatchers.IO) {
        // Declared before the settings, so the disconnect callback can refer to the port assigned
        // further down.
        var port: PortManager? = null
        val settings = PrinterDevices().apply {
            ip = device.ip
            this.port = device.port
            macAddress = device.macAddress
            // Every port speaks ESC/POS.
            command = Command.ESC
            callbackListener = object : CallbackListener {
                override fun onConnecting() = logD("打印机连接中 ${device.connectId}")
                override fun onSuccess(devices: PrinterDevices?) = logD("打印机已连接 ${device.connectId}")
                override fun onReceive(data: ByteArray?) = logD("打印机返回 ${HexUtils.byte2HexStr(data)}")
                override fun onFailure() = logD("打印机连接失败 ${device.connectId}")
                override fun onDisconnect() {
                    // The two-argument remove only drops the entry while it still maps to this
                    // port, so a newer connection under the same connectId stays.
                    port?.let { connectedPrinters.remove(device.connectId, it) }
                }
            }
        }
        val opened = runCatching {
            // Any other connection type, cloud for example, gives no port, so connect returns
            // false.
            port = when (device.connectionType) {
                PrintDevice.NETWORK -> EthernetPort(settings)
                PrintDevice.BLUETOOTH -> BluetoothPort(settings)
                else -> null
            }
            port?.openPort() == true
        }.getOrElse {
            logW(TAG, "打印机连接失败 ${device.connectId}", it)
            false
        }
        // The !! holds because opened is true only when port was set. A second connect under the
        // same id replaces the earlier entry.
        if (opened) connectedPrinters[device.connectId] = port!!
        opened
    }

    suspend fun print(printer: PortManager, job: PrintJob): PrinterResponse = withContext(Dispatchers.IO) {
        // Writing blocks, hence the IO dispatcher. Both a false return and an exception end as
        // FAILURE.
        val sent = runCatching { printer.writeDataImmediately(job.data) }.getOrElse {
            logW(TAG, "打印数据发送失败", it)
            false
        }
        if (sent) PrinterResponse.SUCCESS else PrinterResponse.FAILURE
    }
}
