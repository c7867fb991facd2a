/*
 * Exports a generated report's HTML page as an image through ReportImageExporter, raising a
 * Compose flag while the export runs and showing a toast on success or failure.
 */
package com.torbevel.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.torbevel.app.report.ReportGenerator
import com.torbevel.app.report.ReportImageExporter

import java.io.File

internal suspend fun exportReportImage(
    context: Context,
    report: ReportGenerator.Result,
    exportingImage: MutableState<Boolean>,
) {
    exportingImage.value = true
    // The image is rendered from report.html in the report's own directory.
    val htmlFile = File(report.reportDir, "report.html")
    val displayName = report.reportDir.name
    val res = ReportImageExporter.export(context, htmlFile, displayName)
    exportingImage.value = false
    res.onSuccess {
        toast(context, "已保存到相册『噪声取证』文件夹")
    }.onFailure { t ->
        toast(context, "导出失败：${t.message ?: "未知原因"}")
    }
}
