package cn.pelvidor.widget.export

import cn.pelvidor.lib.common.entity.PrintDevice
import cn.pelvidor.lib.common.mmkv.prefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** 设置里保存的打印机（settings file "widget_cache", key "printers": a JSON list of [PrintDevice]). */
class WidgetService private constructor() {

    fun getAllPrinters(): List<PrintDevice> = prefs(FILE).getString(KEY_PRINTERS, null)
        ?.let { Gson().fromJson<List<PrintDevice>>(it, object : TypeToken<List<PrintDevice>>() {}.type) }
        .orEmpty()

    companion object {
        internal const val FILE = "widget_cache"
        internal const val KEY_PRINTERS = "printers"
        private val instance = WidgetService()

        fun getInstance(): WidgetService = instance
    }
}
