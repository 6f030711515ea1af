package com.quaranix.onetwothree.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MyDateUtils {
    /**
     * Formats a time in milliseconds with the pattern, e.g. "HH:mm:ss".
     */
    @JvmStatic
    fun getTime(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
