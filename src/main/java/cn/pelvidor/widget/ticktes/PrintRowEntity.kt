/*
 * Holds one ticket row as plain data, along with the integer codes that its type and align fields
 * take.
 */
package cn.pelvidor.widget.ticktes

/**
 * 小票的一行。A text row with one column is aligned by [align]; with two, the second is pushed to
 * the right edge; with more, the first takes the rest of the line and the others share the right
 * three quarters, right-aligned. [big] prints double size.
 */
data class PrintRowEntity(
    val columns: List<String>,
    val type: Int = TEXT,
    val align: Int = LEFT,
    val big: Boolean = false,
) {
    /**
     * TEXT and LEFT both have the value 0 without clashing, because type and align are separate
     * fields.
     */
    companion object {
        const val TEXT = 0
        const val LINE = 1
        const val BARCODE = 2
        const val QR_CODE = 3

        const val LEFT = 0
        const val CENTER = 1
    }
}
