/*
 * Generates a report for a start–end time range, streaming progress text into Compose state and
 * storing either the result or an error message.
 */
package com.torbevel.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.torbevel.app.report.ReportGenerator

internal suspend fun runReport(
    context: Context,
    range: Pair<Long, Long>,
    progress: MutableState<String>,
    result: MutableState<ReportGenerator.Result?>,
    error: MutableState<String?>,
    generating: MutableState<Boolean>,
) {
    try {
        result.value = ReportGenerator.get(context).generate(range.first, range.second) { progress.value = it }
    } catch (t: Throwable) {
        error.value = "生成失败：${t.message ?: t.javaClass.simpleName}"
    } finally {
        // Runs in finally, so the generating flag resets whether generation succeeds or throws.
        generating.value = false
    }
}
