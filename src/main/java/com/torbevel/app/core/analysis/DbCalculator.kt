package com.torbevel.app.core.analysis

import kotlin.math.log10
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * 估算声级：16bit PCM 块的 RMS 换算为 dBFS，再加校准偏移（设置页"dBFS 加该偏移得到估算声级"）。
 * LiveDbMonitor、OnlineEventTracker 与 AudioAnalyzer 共用，三处读数一致。
 */
object DbCalculator {

    /** 静音下限：16bit 最小量化级的 dBFS（约 −90.3），避免 log10(0)。 */
    private const val MIN_RMS = 1.0 / 32768.0

    fun round1(v: Double): Double = (v * 10.0).roundToLong() / 10.0

    /** pcm[from, from+len) 的估算声级（dB，1 位小数，不低于 0）。 */
    fun estimateSplDb(pcm: ShortArray, dbOffset: Int, from: Int, len: Int): Double {
        if (len <= 0) return 0.0
        var sum = 0.0
        for (i in from until from + len) {
            val s = pcm[i] / 32768.0
            sum += s * s
        }
        val rms = sqrt(sum / len).coerceAtLeast(MIN_RMS)
        return round1((20.0 * log10(rms) + dbOffset).coerceAtLeast(0.0))
    }
}
