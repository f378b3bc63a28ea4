/*
 * One shared Gson instance, which is thread-safe, parses JSON into a given type.
 */
package cn.pelvidor.lib.common.utils

import com.google.gson.Gson
import java.lang.reflect.Type

object GsonHelper {
    private val gson = Gson()

    /** Parses [json] as [type]; blank text gives null, malformed text throws. */
    fun <T> fromJson(json: String?, type: Type): T? = if (json.isNullOrBlank()) null else gson.fromJson<T>(json, type)
}
