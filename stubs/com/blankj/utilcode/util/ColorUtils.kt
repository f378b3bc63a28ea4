// Stand-in for com.blankj:utilcodex (AAR only): ColorUtils.getColor, read from the app's resources.
package com.blankj.utilcode.util

object ColorUtils {
    @JvmStatic
    fun getColor(id: Int): Int = Utils.getApp().getColor(id)
}
