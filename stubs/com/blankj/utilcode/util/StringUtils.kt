// Stand-in for com.blankj:utilcodex (AAR only): StringUtils.getString, read from the app's resources.
package com.blankj.utilcode.util

object StringUtils {
    @JvmStatic
    fun getString(id: Int): String = Utils.getApp().getString(id)
}
