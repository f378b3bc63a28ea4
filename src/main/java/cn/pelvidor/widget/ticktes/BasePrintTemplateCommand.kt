/*
 * Ticket commands add rows through text, line and code and then encode them for a printer type.
 * layout pads the columns of a row in GBK byte widths, so a Chinese character counts two. toEscPos
 * wraps each row in alignment and size commands, and writes codes with the CODE128 and QR
 * commands. toCloudContent gives plain lines, pads centred rows itself and marks code rows with
 * tags. Both encoders share layout, so a text row looks the same on either kind of printer.
 */
package cn.pelvidor.widget.ticktes

import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.BARCODE
import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.CENTER
import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.LINE
import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.QR_CODE
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/** 票据命令的基类：把数据排成 [PrintRowEntity]，并把行编码成各类打印机要的内容。 */
open class BasePrintTemplateCommand {

    /** What goes to one printer. */
    sealed class PrintResult {
        /** ESC/POS bytes for a network or Bluetooth printer, one print job per array. */
        class ByteData(val data: List<ByteArray>) : PrintResult()

        /** Text for a cloud printer. */
        class CloudContent(val content: String) : PrintResult()

        /** ESC/POS bytes for the N8's built-in printer. */
        class N8ByteData(val data: ByteArray) : PrintResult()
    }

    /**
     * Each vararg is one column; layout spreads them across the line.
     */
    protected fun MutableList<PrintRowEntity>.text(vararg columns: String, align: Int = PrintRowEntity.LEFT, big: Boolean = false) {
        add(PrintRowEntity(columns.toList(), align = align, big = big))
    }

    /**
     * A LINE row has no columns; layout draws it as dashes.
     */
    protected fun MutableList<PrintRowEntity>.line() {
        add(PrintRowEntity(emptyList(), LINE))
    }

    /**
     * The content sits in the first column and the row is always centred.
     */
    protected fun MutableList<PrintRowEntity>.code(type: Int, content: String) {
        add(PrintRowEntity(listOf(content), type, CENTER))
    }

    companion object {
        /** Characters per line on 58 mm paper (a Chinese character takes two). */
        const val LINE_WIDTH = 32
        val GBK: Charset = Charset.forName("GBK")

        /**
         * Width in GBK bytes: "合计" is 4, "12.50" is 5.
         */
        private fun width(text: String) = text.toByteArray(GBK).size

        /** The row's text laid out in [LINE_WIDTH] (half of it for big rows). */
        fun layout(row: PrintRowEntity): String {
            val c = row.columns
            // Big rows print at double width, so half as many characters fit.
            val lineWidth = if (row.big) LINE_WIDTH / 2 else LINE_WIDTH
            return when {
                row.type == LINE -> "-".repeat(LINE_WIDTH)
                // Zero or one column is printed as it is; only the ESC a command aligns it.
                c.size < 2 -> c.firstOrNull().orEmpty()
                // Two columns go to the two edges: "合计" and "12.50" on 32 get 32 - 4 - 5 = 23
                // spaces between them, and text too long for the line gets at least one.
                c.size == 2 -> c[0] + " ".repeat(maxOf(1, lineWidth - width(c[0]) - width(c[1]))) + c[1]
                else -> {
                    // The later columns share three quarters of the line, each right-aligned in
                    // its cell: 4 columns at 32 give cell 24 / 3 = 8, and the first column is
                    // padded to 32 - 24 = 8.
                    val cell = lineWidth * 3 / 4 / (c.size - 1)
                    val first = c[0] + " ".repeat(maxOf(0, lineWidth - cell * (c.size - 1) - width(c[0])))
                    first + c.drop(1).joinToString("") { " ".repeat(maxOf(1, cell - width(it))) + it }
                }
            }
        }

        /** CODE128 data: digits packed in pairs (code set C, an odd leading digit in set B), other text in set B. */
        private fun code128(text: String): ByteArray {
            // Empty text or text with any non-digit goes whole in code set B.
            if (text.isEmpty() || text.any { it !in '0'..'9' }) return "{B$text".toByteArray(GBK)
            val odd = text.length % 2
            val head = if (odd == 1) "{B${text[0]}{C" else "{C"
            // "12345" gives "{B1{C" and the bytes 23 and 45; "1234" gives "{C" and 12 and 34.
            return head.toByteArray() + text.drop(odd).chunked(2).map { it.toInt().toByte() }
        }

        /** ESC/POS: initialise, Chinese mode, each row in GBK, then feed and cut. */
        fun toEscPos(rows: List<PrintRowEntity>): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x1B, 0x40, 0x1C, 0x26))
            rows.forEach { row ->
                out.write(byteArrayOf(0x1B, 0x61, row.align.toByte(), 0x1D, 0x21, if (row.big) 0x11 else 0))
                // Used only by the QR branch below.
                val data = row.columns.firstOrNull().orEmpty().toByteArray(GBK)
                when (row.type) {
                    BARCODE -> {
                        // CODE128 (GS k 73), 80 dots high, its text printed below.
                        val code = code128(row.columns.firstOrNull().orEmpty())
                        out.write(byteArrayOf(0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, code.size.toByte()))
                        out.write(code)
                        out.write(0x0A)
                    }

                    QR_CODE -> {
                        // GS ( k: model 2, module size 6, error level M, store the data, print it.
                        val n = data.size + 3
                        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6,
                            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31, 0x1D, 0x28, 0x6B, (n and 0xFF).toByte(), (n shr 8).toByte(), 0x31, 0x50, 0x30))
                        out.write(data)
                        // Prints the stored symbol, then a newline.
                        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0x0A))
                    }

                    else -> out.write((layout(row) + "\n").toByteArray(GBK))
                }
            }
            // Resets alignment and size, feeds 4 lines and cuts, so the next ticket starts from
            // plain settings.
            out.write(byteArrayOf(0x1B, 0x61, 0, 0x1D, 0x21, 0, 0x1B, 0x64, 4, 0x1D, 0x56, 0x42, 0))
            return out.toByteArray()
        }

        /** Cloud printer text: one line per row, centred rows padded, codes marked <BC>/<QR>. */
        fun toCloudContent(rows: List<PrintRowEntity>): String = rows.joinToString("\n") { row ->
            val text = layout(row)
            when {
                row.type == BARCODE -> "<BC>$text</BC>"
                row.type == QR_CODE -> "<QR>$text</QR>"
                // Cloud text has no alignment command, so the padding is worked out here, and big
                // rows count double: width 10 on 32 gets 11 spaces, or 6 when big.
                row.align == CENTER -> " ".repeat(maxOf(0, (LINE_WIDTH - width(text) * if (row.big) 2 else 1) / 2)) + text
                else -> text
            }
        }
    }
}
