// Stand-in for a network receipt printer (raw TCP printing): listens on a loopback port and appends
// every byte it receives to a file, so a print can be run and read. It answers nothing: the status
// queries EthernetPort would send are hidden (empty) literals, so none reach it.
package cn.pelvidor.lib.device.printer

import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class NetworkPrinterStandIn(private val out: File, private val requestedPort: Int = 0) {
    private var server: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<Socket>()

    /** Starts listening on 127.0.0.1; returns the port (an ephemeral one when none was asked for). */
    fun start(): Int {
        val socket = ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "printer-stand-in") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                clients.add(client)
                thread(isDaemon = true) { receive(client) }
            }
        }
        return socket.localPort
    }

    private fun receive(client: Socket) {
        runCatching {
            client.getInputStream().use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    synchronized(this) { FileOutputStream(out, true).use { it.write(buffer, 0, n) } }
                }
            }
        }
        clients.remove(client)
    }

    fun stop() {
        server?.close()
        clients.forEach { runCatching { it.close() } }
    }

    companion object {
        /** Usage: NetworkPrinterStandIn <port> <output file>; runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = NetworkPrinterStandIn(File(args[1]), args[0].toInt()).start()
            println("stand-in printer on 127.0.0.1:$port, writing to ${args[1]}")
            Thread.currentThread().join()
        }
    }
}
