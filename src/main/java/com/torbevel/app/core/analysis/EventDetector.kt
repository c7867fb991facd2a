package com.torbevel.app.core.analysis

import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.model.DbSample
import com.torbevel.app.core.model.DetectedEvent
import kotlin.math.roundToLong

/**
 * 段内离线事件检测：与 [OnlineEventTracker] 同一套规则（阈值含等于、合并间隔、最短核心），
 * 区域划分与峰/均值直接交给跟踪器；预留/补记按段边界 [0, durationMs] 夹取。
 */
object EventDetector {

    fun detect(samples: List<DbSample>, durationMs: Long, settings: AppSettings): List<DetectedEvent> {
        val tracker = OnlineEventTracker(
            settings.dbThreshold, settings.minEventSeconds, settings.mergeGapSeconds,
            settings.preRollSeconds, settings.postRollSeconds,
        )
        val mergeGapMs = (settings.mergeGapSeconds * 1000).roundToLong()
        val above = samples.filter { it.dbEst >= settings.dbThreshold }
        val events = ArrayList<DetectedEvent>()

        fun take(event: OnlineEvent?) {
            if (event == null) return
            // 跟踪器刚收尾的事件核心末；往前沿超阈样本回溯到间隙超过合并窗为止即核心起点。
            val coreEnd = tracker.lastEventCoreEndMs
            val last = above.indexOfLast { it.timeMs == coreEnd }
            var i = last
            while (i > 0 && above[i].timeMs - above[i - 1].timeMs <= mergeGapMs) i--
            val core = above.subList(i, last + 1)
            val coreStart = core.first().timeMs
            events += DetectedEvent(
                coreStartMs = coreStart,
                coreEndMs = coreEnd,
                startMs = (coreStart - settings.preRollSeconds * 1000L).coerceAtLeast(0L),
                endMs = (coreEnd + settings.postRollSeconds * 1000L).coerceAtMost(durationMs).coerceAtLeast(coreEnd),
                peakDb = event.peakDb,
                peakTimeMs = core.first { it.dbEst == event.peakDb }.timeMs,
                avgDb = event.avgDb,
            )
        }

        samples.forEach { take(tracker.feed(it)) }
        take(tracker.flush())
        return events
    }
}
