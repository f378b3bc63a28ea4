/*
 * Builds ids by putting the millisecond count in the high bits and a 12-bit sequence in the low
 * bits. All state is read and written under the object's lock. For example, 5 ms after EPOCH with
 * sequence 3, the id is 5 shl 12 or 3 = 20483.
 */
package cn.pelvidor.lib.common.utils

/**
 * Snowflake-style ids: milliseconds since 2020-01-01 shifted left 12 bits plus a sequence within the
 * millisecond. Unique within the process, also when the clock steps back.
 */
object IdWorkerUtils {
    private const val EPOCH = 1577836800000L
    private var lastTime = -1L
    private var sequence = 0L

    @Synchronized
    fun nextIdSafe(): String {
        // A clock that steps back keeps counting from the last millisecond used.
        var now = maxOf(System.currentTimeMillis(), lastTime)
        if (now == lastTime) {
            // Masked to 12 bits: sequence 4095 plus one becomes 0, and the millisecond moves up by
            // one.
            sequence = (sequence + 1) and 0xFFF
            // The sequence of this millisecond is used up: go on in the next one.
            if (sequence == 0L) now = lastTime + 1
        } else {
            // A new millisecond starts its sequence again at 0.
            sequence = 0
        }
        lastTime = now
        return ((now - EPOCH) shl 12 or sequence).toString()
    }

    /** A sale number for a product row of an order. */
    fun generateProductSaleNo(): String = nextIdSafe()
}
