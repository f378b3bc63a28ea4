/*
 * String helpers that RSA-encrypt or MD5-hash text, returning an empty string for empty input
 * instead of calling either library, plus a random dashless UUID.
 */
package cn.pelvidor.cashier.init.pkg.ext

import cn.pelvidor.lib.base.util.MD5
import cn.pelvidor.lib.common.utils.RSAHelper
import java.util.UUID

fun String.rsaEncrypt(): String {
    return if (this.isNotEmpty()) {
        RSAHelper.encrypt(
            this,
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhMNAy+iciTe4tMDC4RkSKUNKySfm6JMYX5kPe8vN92wYKyx3AUnuWTmzVUFIrclyOPzrC/EQ7cZkO/Dx15CQL0jbu+jN+TAFAkPFnxnfv+zI6JyBsgS3PjqfltFVLJTjJyWNbx5gi8Kpabq8P9udSGM/qKPAfg7n56hmKyQGY0d1giDzdHC1qy4W6Cu8KCfD6nZtq9OxFzLrKiHMUw9IZVskl28WD0zigxjRtSKiUCt1Ac8MCPLqKVL9HcWwRtv/YemCwNqb/6CbGz3HoBXWSDC2BnKiG51tV/MDlg0zUDghZ2OACfaLvonNWGVvTF/5nfFxwsg13Fj4Jc9u4B/YNwIDAQAB"
        )
    } else {
        ""
    }
}

fun String.md5(): String {
    // Length is never negative, so this check only catches the empty string.
    if (length <= 0) {
        return ""
    }
    return MD5.MD5Encode(this)
}

fun getUUID(): String {
    // Removing the four hyphens leaves the 32 hexadecimal characters of a random UUID.
    return UUID.randomUUID().toString().replace("-", "")
}
