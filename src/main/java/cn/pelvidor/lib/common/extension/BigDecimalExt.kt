/*
 * Turns amount text or values into BigDecimal at a fixed scale, rounding HALF_UP, so "1.005"
 * becomes 1.01 and "2.5" at scale 0 becomes 3. It also drops trailing zeros from decimal text.
 */
package cn.pelvidor.lib.common.extension

import java.math.BigDecimal
import java.math.RoundingMode

/** Parses the text as an amount at the given scale (HALF_UP); blank or unparseable text is zero. */
fun String?.toBigDecimalWithScale(scale: Int = 2): BigDecimal =
    (this?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(scale, RoundingMode.HALF_UP)

/**
 * Null counts as zero; values are rounded, not cut off, to the scale.
 */
fun BigDecimal?.toBigDecimalWithScale(scale: Int = 2): BigDecimal =
    (this ?: BigDecimal.ZERO).setScale(scale, RoundingMode.HALF_UP)

/** Drops trailing zeros of a decimal text: "12.50" gives "12.5", "3.00" gives "3". */
fun String.ignoreZero(): String =
    toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: this
