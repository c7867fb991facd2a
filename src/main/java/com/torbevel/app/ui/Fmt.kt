/*
 * Formats times, report ids, durations, byte sizes and decibel values as display strings, using
 * shared date formatters guarded by synchronization.
 */
package com.torbevel.app.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Fmt {
    private val dateTimeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    private val dowFmt = SimpleDateFormat("EEE", Locale.CHINA)
    /**
     * Locale.US keeps the id's digits ASCII, and the RPT_ prefix matches the folder names the
     * dashboard counts.
     */
    private val reportIdFmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    /** Thread-safe local time string in the form yyyy-MM-dd HH:mm:ss. */
    @Synchronized
    fun dateTime(epochMs: Long): String = dateTimeFmt.format(Date(epochMs))

    @Synchronized
    fun dayOfWeek(epochMs: Long): String = dowFmt.format(Date(epochMs))

    @Synchronized
    fun reportId(epochMs: Long): String = "RPT_" + reportIdFmt.format(Date(epochMs))

    fun duration(ms: Long): String {
        val totalSec = ms / 1000.0
        // Under a minute shows seconds only, while 90500 ms gives 90.5 s and so prints 1 分 30.5 秒.
        return if (totalSec < 60) "%.1f 秒".format(Locale.CHINA, totalSec)
        else "%d 分 %.1f 秒".format(Locale.CHINA, (totalSec / 60).toLong(), totalSec % 60)
    }

    fun bytes(bytes: Long): String {
        // Units step by 1024, so 1536 bytes gives 1.5 KB and 1048576 gives 1.0 MB.
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return "%.1f KB".format(Locale.CHINA, kb)
        val mb = kb / 1024
        if (mb < 1024) return "%.1f MB".format(Locale.CHINA, mb)
        return "%.2f GB".format(Locale.CHINA, mb / 1024)
    }

    fun db(v: Double): String = "%.1f dB".format(Locale.CHINA, v)
    fun dbNumber(v: Double): String = "%.1f".format(Locale.CHINA, v)
}
