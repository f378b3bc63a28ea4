/*
 * Exercises EthernetPort against loopback sockets in three cases: a recording printer that stores
 * whatever it receives in a temporary file, a hand-made server that answers one byte, and a port
 * number with no listener. settings builds the connection for a given port with the ESC command
 * set and a callback that appends each event's name to events, so each test checks the callback
 * order as plain strings.
 */
package com.gprinter.io

import cn.pelvidor.lib.device.printer.NetworkPrinterStandIn
import com.gprinter.bean.PrinterDevices
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EthernetPortTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Filled by the port's callbacks, which may run on another thread; the tests copy it with
     * toList before comparing.
     */
    private val events = mutableListOf<String>()

    private fun settings(port: Int) = PrinterDevices().apply {
        ip = "127.0.0.1"
        this.port = port
        command = Command.ESC
        callbackListener = object : CallbackListener {
            override fun onConnecting() { events += "connecting" }
            // Records the command language of the devices passed back, so "success ESC" shows the
            // settings reached the callback.
            override fun onSuccess(devices: PrinterDevices?) { events += "success ${devices?.command}" }
            override fun onReceive(data: ByteArray?) { events += "receive" }
            override fun onFailure() { events += "failure" }
            override fun onDisconnect() { events += "disconnect" }
        }
    }

    @Test
    fun opensWritesAndCloses() {
        val file = tmp.newFile()
        val printer = NetworkPrinterStandIn(file)
        // start returns the loopback port that the recording printer listens on.
        val port = EthernetPort(settings(printer.start()))
        try {
            assertTrue(port.openPort())
            // openPort reports synchronously: both events are in the list by the time it returns.
            assertEquals(listOf("connecting", "success ESC"), events)
            assertTrue(port.getConnectStatus())
            // The two characters encode to 4 bytes in GBK, which is the length the next line waits
            // for.
            assertTrue(port.writeDataImmediately("票据".toByteArray(charset("GBK"))))
            // Waits up to about two seconds (100 × 20 ms) for all 4 bytes to reach the file.
            repeat(100) { if (file.length() < 4) Thread.sleep(20) }
            assertEquals("票据", String(file.readBytes(), charset("GBK")))
            assertTrue(port.closePort())
            assertFalse(port.getConnectStatus())
            // Writing after close returns false rather than throwing.
            assertFalse(port.writeDataImmediately(byteArrayOf(1)))
        } finally {
            printer.stop()
        }
    }

    @Test
    fun portStaysOpenWhenPrinterAnswers() {
        // An ephemeral loopback port with a backlog of one, since only one connection is expected.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var got = 0
            val printer = thread {
                server.accept().use {
                    // Answers 0x12 straight away, then waits for one byte from the port.
                    it.getOutputStream().write(0x12)
                    // Blocks until the port writes; got holds the first byte, or -1 if the stream
                    // ends first.
                    got = it.getInputStream().read()
                }
            }
            val port = EthernetPort(settings(server.localPort))
            assertTrue(port.openPort())
            // Allows up to two seconds for the reader to report the answer, then 100 ms more so
            // any extra event would show up in the list.
            repeat(100) { if ("receive" !in events.toList()) Thread.sleep(20) }
            Thread.sleep(100)
            assertEquals(listOf("connecting", "success ESC", "receive"), events.toList())
            assertEquals(0, port.readData(ByteArray(8))) // the reader took the answer; nothing new waits
            assertTrue(port.getConnectStatus())
            assertTrue(port.writeDataImmediately(byteArrayOf(7)))
            // Joining makes the printer thread's write to got visible here; the join is bounded at
            // five seconds.
            printer.join(5000)
            assertEquals(7, got)
            port.closePort()
        }
    }

    @Test
    fun portThatCannotConnectReportsFailure() {
        // Binds an ephemeral port and closes it at once, leaving a port number that nothing
        // listens on.
        val closed = ServerSocket(0).use { it.localPort }
        val port = EthernetPort(settings(closed))
        assertFalse(port.openPort())
        // A failed connect reports failure, with no disconnect event.
        assertEquals(listOf("connecting", "failure"), events)
        assertFalse(port.getConnectStatus())
    }
}
