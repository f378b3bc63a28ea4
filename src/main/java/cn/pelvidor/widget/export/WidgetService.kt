/*
 * A single instance, built eagerly, reads the saved printers from settings as a JSON list.
 */
package cn.pelvidor.widget.export

import cn.pelvidor.lib.common.entity.PrintDevice
import cn.pelvidor.lib.common.mmkv.jsonList

/** 设置里保存的打印机（settings file "widget_cache", key "printers": a JSON list of [PrintDevice]). */
class WidgetService private constructor() {

    /**
     * Reads the list again on every call; a list never saved gives an empty list, and malformed
     * JSON throws from Gson.
     */
    fun getAllPrinters(): List<PrintDevice> = jsonList(FILE, KEY_PRINTERS)

    companion object {
        internal const val FILE = "widget_cache"
        internal const val KEY_PRINTERS = "printers"
        // Built once when the companion loads; the private constructor keeps this the only
        // instance.
        private val instance = WidgetService()

        fun getInstance(): WidgetService = instance
    }
}
