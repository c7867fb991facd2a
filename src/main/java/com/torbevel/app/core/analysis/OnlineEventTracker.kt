/*
 * Groups timestamped dB samples into above-threshold regions one sample at a time and turns each
 * closed region into an OnlineEvent. Each call to feed either extends the open region, closes it
 * and opens a new one, or closes it after enough silence, and returns any completed event. flush
 * closes a still-open region using the last fed time as the end cap. All these paths share the
 * mutable region state and finish through closeRegion, which applies the minimum-length filter and
 * the roll clamps.
 */
package com.torbevel.app.core.analysis

import com.torbevel.app.core.model.DbSample
import kotlin.math.roundToLong

/**
 * 边录边判事件跟踪器——纯增量实现。
 *
 *  - 超阈样本的相邻间隙 > [mergeGapSeconds] ⟹ 新区域；峰/均只统计超阈样本。
 *  - 区域收尾：有效核心 (`lastAbove - regionStart`) 不小于 [minEventSeconds] ⟹
 *    落事件；否则丢弃（一次性噪声不算事件）。
 *  - 事件边界 = 超阈核心 ± roll：`start = regionStart - pre`(夹到首个样本时间)，
 *    `end = lastAbove + post`(夹到收尾时刻，且不早于 lastAbove)。
 *
 * 单线程使用，无锁。
 */
class OnlineEventTracker(
    private val dbThreshold: Int,
    private val minEventSeconds: Double,
    private val mergeGapSeconds: Double,
    private val preRollSeconds: Int,
    private val postRollSeconds: Int,
) {
    /**
     * Rounded to whole milliseconds, so 1.5 s becomes 1500. Gap checks use a strict greater-than,
     * so a gap exactly equal to this value still merges.
     */
    private val mergeGapMs = (mergeGapSeconds * 1000).roundToLong()
    private val minEventMs = (minEventSeconds * 1000).roundToLong()
    private val preRollMs = preRollSeconds * 1000L
    private val postRollMs = postRollSeconds * 1000L

    /**
     * Running state of the open region; peak, sum and count cover only above-threshold samples.
     */
    private var regionActive = false
    private var regionStartMs = 0L
    private var lastAboveMs = 0L
    private var peak = 0.0
    private var sum = 0.0
    private var count = 0

    private var firstSampleMs = 0L
    /**
     * MIN_VALUE lets the very first sample pass the ordering check below.
     */
    private var lastFedMs = Long.MIN_VALUE

    /** 最后一个超阈判定样本的时间戳。 */
    var lastAboveThresholdMs: Long = Long.MIN_VALUE
        private set

    /**
     * 最近一次收尾的事件核心末（= 该事件 lastAbove，**未**加 post-roll）。
     * 0 表示未收尾过事件。
     */
    var lastEventCoreEndMs: Long = 0L
        private set

    fun feed(sample: DbSample): OnlineEvent? {
        // 时间去重：丢弃时间戳不递增的样本。
        if (sample.timeMs <= lastFedMs) return null
        // Sets the floor that pre-roll starts are clamped to.
        if (firstSampleMs == 0L) firstSampleMs = sample.timeMs
        lastFedMs = sample.timeMs

        var completed: OnlineEvent? = null
        if (sample.dbEst >= dbThreshold) {
            lastAboveThresholdMs = sample.timeMs
            // Example with a 2000 ms gap: lastAbove 10000 and a new loud sample at 12500 gives a
            // gap of 2500, so the old region closes with cap 12500 and a new one starts at 12500.
            if (regionActive && sample.timeMs - lastAboveMs > mergeGapMs) {
                completed = closeRegion(sample.timeMs)   // 间隙超过合并窗：收尾旧区域并开新区域
                regionStartMs = sample.timeMs; peak = 0.0; sum = 0.0; count = 0
            } else if (!regionActive) {
                regionActive = true; regionStartMs = sample.timeMs
                peak = 0.0; sum = 0.0; count = 0
            }
            lastAboveMs = sample.timeMs
            if (sample.dbEst > peak) peak = sample.dbEst
            sum += sample.dbEst; count++
        } else if (regionActive && sample.timeMs - lastAboveMs > mergeGapMs) {
            completed = closeRegion(sample.timeMs)       // 时间驱动：静默即收尾，不依赖超阈样本
            regionActive = false
        }
        return completed
    }

    /** 收尾进行中的区域，结束时间上限取最后喂入样本的时间。 */
    fun flush(): OnlineEvent? {
        if (!regionActive) return null
        regionActive = false
        return closeRegion(lastFedMs)
    }

    private fun closeRegion(nowCap: Long): OnlineEvent? {
        // Keeps the average below from dividing by zero.
        if (count == 0) return null
        // Example: start 10000, lastAbove 10400 and a 500 ms minimum give 400 < 500, so the region
        // is dropped.
        val core = lastAboveMs - regionStartMs            // 有效核心
        if (core < minEventMs) return null                // 一次性噪声丢弃
        // 边界夹取：预留裁到首个样本时间、补记裁到 nowCap。
        val start = (regionStartMs - preRollMs).coerceAtLeast(firstSampleMs)
        // Example: lastAbove 20000, post-roll 5000 and cap 22500 give end 22500; the cap is never
        // below lastAbove.
        val end = (lastAboveMs + postRollMs).coerceAtMost(nowCap.coerceAtLeast(lastAboveMs))
        // Only kept events update this value, so a discarded noise burst leaves it unchanged.
        lastEventCoreEndMs = lastAboveMs
        // 均值保留 1 位小数；峰值为样本原值。
        return OnlineEvent(start, end, peak, DbCalculator.round1(sum / count))
    }
}
