/*
 * Renders a storage status block inside a column. It shows a heading, a small gap, then one row
 * for total usage against the configured quota in GB. Further rows give the events, raw and
 * reports directory sizes, each formatted with Fmt.bytes.
 */
package com.torbevel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.model.StorageUsage
import com.torbevel.app.ui.theme.SonicColors

@Composable
internal fun ColumnScope.StorageSection(usage: StorageUsage, settings: State<AppSettings>) {
    Text(
        "存储状态",
        color = SonicColors.accent,
        style = MaterialTheme.typography.labelLarge
    )
    // The Spacer has no size of its own, so its top padding alone makes a 6 dp vertical gap.
    Spacer(Modifier.padding(top = 6.dp))
    // Reading settings.value here makes this section recompose whenever the quota setting changes.
    StorageStatusRow(
        "总用量",
        "${Fmt.bytes(usage.totalBytes)} / 配额 ${fmtNum(settings.value.storageQuotaGb)} GB"
    )
    StorageStatusRow("事件存储", Fmt.bytes(usage.eventsDirBytes))
    StorageStatusRow("待处理录像", Fmt.bytes(usage.rawDirBytes))
    StorageStatusRow("报告占用", Fmt.bytes(usage.reportsDirBytes))
}
