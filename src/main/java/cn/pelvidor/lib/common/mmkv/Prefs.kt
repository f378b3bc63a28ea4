/*
 * Settings access for the caches. It opens a private SharedPreferences file by name, decodes JSON
 * lists with Gson, and stores a delegated string property under the property's name. Each read
 * goes back to SharedPreferences, so it returns the latest value written through apply.
 */
package cn.pelvidor.lib.common.mmkv

import android.content.Context
import android.content.SharedPreferences
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The settings file of one cache; SharedPreferences hold what MMKV held on the device. */
internal fun prefs(file: String): SharedPreferences = Utils.getApp().getSharedPreferences(file, Context.MODE_PRIVATE)

/** A setting kept as a JSON list; empty while it was never saved. */
internal inline fun <reified T> jsonList(file: String, key: String): List<T> =
    prefs(file).getString(key, null)?.let { Gson().fromJson<List<T>>(it, object : TypeToken<List<T>>() {}.type) }.orEmpty()

/** A string setting stored under its property name. */
internal class StringPref(private val file: String, private val default: String = "") : ReadWriteProperty<Any, String> {
    // A missing key gives the default; a stored null also falls back to it.
    override fun getValue(thisRef: Any, property: KProperty<*>): String =
        prefs(file).getString(property.name, default) ?: default

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(file).edit().putString(property.name, value).apply()
    }
}
