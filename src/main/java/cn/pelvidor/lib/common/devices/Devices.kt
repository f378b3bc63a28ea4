package cn.pelvidor.lib.common.devices

import android.os.Build

/** 是否运行在 N8 收银机上（自带小票打印机）。 */
fun isN8(): Boolean = Build.MODEL == "N8"
