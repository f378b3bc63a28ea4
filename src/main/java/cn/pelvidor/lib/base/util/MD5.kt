/*
 * Hashes text through the platform MessageDigest. Each digest byte is formatted with %02x, which
 * gives two hex digits even for negative bytes.
 */
package cn.pelvidor.lib.base.util

import java.security.MessageDigest

object MD5 {
    /** MD5 of the UTF-8 bytes of [origin], as 32 lower-case hex characters. */
    @JvmStatic
    fun MD5Encode(origin: String): String =
        MessageDigest.getInstance("MD5").digest(origin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
