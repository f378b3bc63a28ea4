// Stand-in for com.blankj:utilcodex (served only as an AAR, which Maven puts on no compile class
// path): the one member of Utils that the app calls.
package com.blankj.utilcode.util

import android.app.ActivityThread
import android.app.Application

object Utils {
    /** The running application, as the framework's activity thread holds it. */
    @JvmStatic
    fun getApp(): Application = ActivityThread.currentApplication()
}
