/*
 * A key pair shared by the whole process, empty until set. It is kept only in memory.
 */
package cn.pelvidor.lib.common.network.ext

/** The key pair that requests sign and encrypt with; the address screen switches it. */
object NetWorkExt {
    var publicKey: String = ""
    var privateKey: String = ""
}
