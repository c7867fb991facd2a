package com.torbevel.app.core.analysis

/**
 * 边录边判事件——录制期间由 [OnlineEventTracker] 增量识别的超阈事件，
 * 只含起止时间与峰值/平均 dB。
 */
data class OnlineEvent(
    val startEpochMs: Long,   // 已含预留（pre-roll 已夹到段首）
    val endEpochMs: Long,     // 已含补记（post-roll 已夹到"now"）
    val peakDb: Double,
    val avgDb: Double,
)
