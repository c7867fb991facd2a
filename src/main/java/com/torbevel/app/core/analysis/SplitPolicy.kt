/*
 * Decides whether a recording segment may close early once a finished event is followed by enough
 * silence. The checks run in a fixed order, and any failing check returns false.
 */
package com.torbevel.app.core.analysis

import com.torbevel.app.core.model.AppSettings
import kotlin.math.roundToLong

/**
 * 取证段拆分策略：有事件后连续 [quietDurationMs] 以上无超阈才拆段。
 */
object SplitPolicy {
    /** 静默拆段最小静默（ms）。 */
    const val MIN_QUIET_MS = 8_000L

    /** 两次提前拆段之间的最小间隔（ms）。 */
    const val MIN_SEGMENT_GAP_MS = 30_000L

    private const val MERGE_GAP_EXTRA_MS = 2_000L

    /**
     * Example: a 1.5 s gap and 5 s post-roll give max(3500, 5000, 8000) = 8000 ms.
     */
    fun quietDurationMs(mergeGapSeconds: Double, postRollSeconds: Int): Long =
        maxOf((mergeGapSeconds * 1000).roundToLong() + MERGE_GAP_EXTRA_MS, postRollSeconds * 1000L, MIN_QUIET_MS)

    fun shouldSplit(
        nowMs: Long,
        lastAboveThresholdMs: Long,
        lastEventCoreEndMs: Long,
        settings: AppSettings,
        segmentElapsedMs: Long = Long.MAX_VALUE,
        lastEarlyCloseMs: Long = 0L,
    ): Boolean {
        if (settings.testMode) return false
        if (lastEventCoreEndMs <= 0L) return false                       // 尚无事件
        if (lastAboveThresholdMs < lastEventCoreEndMs) return false      // 最后事件仍在进行（有尾部）
        val quietMs = quietDurationMs(settings.mergeGapSeconds, settings.postRollSeconds)
        if (segmentElapsedMs < quietMs) return false                     // 段时长未达静默窗
        if (nowMs - lastAboveThresholdMs < quietMs) return false         // 静默未达标准
        // Zero means no earlier early close. Example: now 100000 and last close 80000 give 20000 <
        // 30000, so no split.
        return lastEarlyCloseMs <= 0L || nowMs - lastEarlyCloseMs >= MIN_SEGMENT_GAP_MS
    }
}
