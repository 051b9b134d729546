/*
 * True only when a newer target is now installed and the request was made within the last 30
 * minutes, inclusive.
 */
package ru.weldaro.app

object UpdateReturnState {
    fun shouldReturn(
        fromCode: Int,
        targetCode: Int,
        requestedAt: Long,
        currentCode: Int,
        now: Long
    ): Boolean = fromCode > 0 && targetCode > fromCode && currentCode >= targetCode &&
        requestedAt > 0L && now >= requestedAt && now - requestedAt <= 30L * 60L * 1_000L
}
