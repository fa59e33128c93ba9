package com.lornenex.app.sdk.util

import java.util.Locale

/**
 * Durations as text.
 */
object TimeFormatUtil {
    /** Seconds as "mm:ss", or "h:mm:ss" from one hour on. */
    @JvmStatic
    fun formatTime(seconds: Long): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%02d:%02d", m, s)
    }
}
