// Stand-in for the printer vendor's SDK (com.gprinter): the connection settings a port is opened
// with, holding what EthernetPort and BluetoothPort read and set.
package com.gprinter.bean

import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command

class PrinterDevices {
    var ip: String = ""
    var port: Int = 0
    var macAddress: String = ""
    var isSafety: Boolean = false
    var blueName: String? = null
    var command: Command? = null
    var callbackListener: CallbackListener? = null
}
