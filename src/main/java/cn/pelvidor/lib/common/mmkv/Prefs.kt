package cn.pelvidor.lib.common.mmkv

import android.content.Context
import android.content.SharedPreferences
import com.blankj.utilcode.util.Utils
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The settings file of one cache; SharedPreferences hold what MMKV held on the device. */
internal fun prefs(file: String): SharedPreferences = Utils.getApp().getSharedPreferences(file, Context.MODE_PRIVATE)

/** A string setting stored under its property name. */
internal class StringPref(private val file: String, private val default: String = "") : ReadWriteProperty<Any, String> {
    override fun getValue(thisRef: Any, property: KProperty<*>): String =
        prefs(file).getString(property.name, default) ?: default

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
        prefs(file).edit().putString(property.name, value).apply()
    }
}
