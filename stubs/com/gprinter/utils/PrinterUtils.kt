// Stand-in for the printer vendor's SDK (com.gprinter.utils), written from what EthernetPort and
// BluetoothPort call: the connection callback, the command languages, status decoding, byte and hex
// helpers, logging, and rendering PDF pages and bitmaps into printer raster commands.
package com.gprinter.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import com.gprinter.bean.PrinterDevices
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Vector
import java.util.zip.Deflater

/** What a port reports while it connects, runs and drops. */
interface CallbackListener {
    fun onConnecting()
    fun onSuccess(devices: PrinterDevices?)
    fun onReceive(data: ByteArray?)
    fun onFailure()
    fun onDisconnect()
}

/** The printer's command language. */
enum class Command { ESC, TSC, CPCL, ZPL }

object PrinterState {
    /**
     * Decodes a status answer: -1 when it is no status answer, else 0 for ready or the error bits.
     * An ESC/POS real-time status byte always has bits 1 and 4 set and bits 0 and 7 clear; its bits
     * 2, 3, 5 and 6 carry the conditions. TSC and CPCL answer one byte that is 0 when ready; ZPL
     * answers its host status text.
     */
    @JvmStatic
    fun resolveData(data: ByteArray?, command: Command?): Int {
        if (data == null || data.isEmpty() || command == null) return -1
        val b = data[0].toInt() and 0xFF
        return when (command) {
            Command.ESC -> if (b and 0x93 == 0x12) b and 0x6C else -1
            Command.TSC, Command.CPCL -> b
            Command.ZPL -> if (String(data).contains(',')) 0 else -1
        }
    }
}

object SDKUtils {
    @JvmStatic
    fun convertVectorByteToBytes(data: Vector<Byte>): ByteArray = ByteArray(data.size) { data[it] }

    @JvmStatic
    fun subBytes(src: ByteArray, begin: Int, count: Int): ByteArray = src.copyOfRange(begin, begin + count)

    @JvmStatic
    fun bytesToHexString(src: ByteArray?): String = src?.joinToString("") { "%02x".format(it) }.orEmpty()
}

object HexUtils {
    /** Upper-case hex, bytes separated by spaces. */
    @JvmStatic
    fun byte2HexStr(src: ByteArray?): String = src?.joinToString(" ") { "%02X".format(it) }.orEmpty()
}

object LogUtils {
    private const val TAG = "GPrinter"

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

object GpUtils {
    @JvmStatic
    fun resizeImage(bitmap: Bitmap, width: Int, height: Int): Bitmap =
        Bitmap.createScaledBitmap(bitmap, width, height, true)
}

object PDFUtils {
    /** Renders every page of the PDF on white, scaled to the given width in dots; null if it can't be read. */
    @JvmStatic
    fun PDFToBitmap(file: File, width: Int): Array<Bitmap>? = runCatching {
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            Array(renderer.pageCount) { index ->
                renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    bitmap
                }
            }
        }
    }.getOrNull()

    /** ESC/POS raster image (GS v 0): one bit per dot, set bits print. */
    @JvmStatic
    fun drawEscPDF(bitmap: Bitmap): Vector<Byte> {
        val bytesPerRow = (bitmap.width + 7) / 8
        val head = byteArrayOf(0x1D, 0x76, 0x30, 0, bytesPerRow.toByte(), (bytesPerRow shr 8).toByte(),
            bitmap.height.toByte(), (bitmap.height shr 8).toByte())
        return Vector((head + raster(bitmap, true)).toList())
    }

    /** TSPL BITMAP command; in TSPL bitmaps the clear bits print. */
    @JvmStatic
    fun drawTscPDF(bitmap: Bitmap): Vector<Byte> = tscBitmap(bitmap, 0, raster(bitmap, false))

    /** TSPL BITMAP with the raster zlib-compressed (mode 3, preceded by its byte count). */
    @JvmStatic
    fun drawTscPDFLib(bitmap: Bitmap): Vector<Byte> {
        val deflater = Deflater().apply { setInput(raster(bitmap, false)); finish() }
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
        deflater.end()
        val packed = out.toByteArray()
        return tscBitmap(bitmap, 3, "${packed.size},".toByteArray() + packed)
    }

    private fun tscBitmap(bitmap: Bitmap, mode: Int, body: ByteArray): Vector<Byte> {
        val head = "BITMAP 0,0,${(bitmap.width + 7) / 8},${bitmap.height},$mode,".toByteArray()
        return Vector((head + body + "\r\n".toByteArray()).toList())
    }

    /** One bit per dot, rows padded with light dots to whole bytes; a dark dot (luminance below half) gives [darkBit]. */
    private fun raster(bitmap: Bitmap, darkBit: Boolean): ByteArray {
        val bytesPerRow = (bitmap.width + 7) / 8
        val out = ByteArray(bytesPerRow * bitmap.height)
        for (y in 0 until bitmap.height) for (x in 0 until bytesPerRow * 8) {
            val c = if (x < bitmap.width) bitmap.getPixel(x, y) else Color.WHITE
            val dark = Color.alpha(c) > 127 && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128_000
            if (dark == darkBit) out[y * bytesPerRow + x / 8] = (out[y * bytesPerRow + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
        }
        return out
    }
}
