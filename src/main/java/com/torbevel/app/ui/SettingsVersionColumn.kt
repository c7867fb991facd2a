/*
 * Lays out the version and update section of the settings card: a label with the current version,
 * an update-check button and an auto-check switch. The button runs checkForUpdate in the caller's
 * coroutine scope and follows UpdateCenter.checking for its label and enabled state. The switch
 * reads and writes the caller's autoCheckState and saves each change through UiPrefs.
 */
package com.torbevel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torbevel.app.ui.components.GradientButton
import com.torbevel.app.ui.theme.MonoText
import com.torbevel.app.ui.theme.SonicColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the version / update card in the settings screen.
@Composable
internal fun ColumnScope.SettingsVersionColumn(
    scope: CoroutineScope,
    context: Context,
    versionName: String,
    autoCheckState: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label column all the width left in the row, so the version text
            // is pushed to the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("当前版本", color = SonicColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                Text(
                    "检测更新需网络；安装前会校验更新包完整性",
                    color = SonicColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Prefixes the raw name, so a versionName of "1.2.0" shows as "v1.2.0".
            Text("v$versionName", style = MonoText.small, color = SonicColors.textPrimary)
        }
        // While UpdateCenter.checking is true, the button shows the in-progress label and is
        // disabled, so a running check cannot be started again from here.
        GradientButton(
            text = if (UpdateCenter.checking) "检查中…" else "检测更新",
            contentDesc = "检测更新",
            enabled = !UpdateCenter.checking,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(scope, context) { { scope.launch { checkForUpdate(context) } } },
        )
        // Reading value during composition makes the switch recompose whenever autoCheckState
        // changes.
        val autoCheck = autoCheckState.value
        val onAutoCheckChanged =
            remember(context) {
                { v: Boolean ->
                    autoCheckState.value = v
                    // Sets the shared state and saves the choice, so the switch and the stored
                    // preference hold the same value.
                    UiPrefs.setAutoCheckUpdates(context, v)
                }
            }
        SwitchRow(
            title = "自动检查更新",
            desc = "启动后自动检测新版本并提醒一次；关闭后仍可手动检测",
            checked = autoCheck,
            onChange = onAutoCheckChanged,
        )
    }
}
