/*
 * Renders a scrolling settings page where switches write to the settings repository at once, while
 * numeric fields and the location label are held as local string drafts that reach the repository
 * only when the save button passes validation. The drafts are seeded once from the settings
 * snapshot taken at first composition, so later repository emissions never overwrite what the user
 * is typing. Storage usage is polled every 30 seconds and its card appears only after the first
 * reading arrives. saveSettings checks each draft in a fixed order and returns the first error
 * text for the caller to show, or launches the update with its own confirmation and returns null.
 */
package com.torbevel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import android.content.Context
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.core.model.StorageUsage
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.core.storage.StorageManager
import com.torbevel.app.ui.components.EntryTile
import com.torbevel.app.ui.components.GlassCard
import com.torbevel.app.ui.components.GradientButton
import com.torbevel.app.ui.theme.MonoText
import com.torbevel.app.ui.theme.SonicColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 设置页：存储占用、录像与检测参数、开关项、版本与更新。 */
@Composable
internal fun SettingsScreen(
    recordingState: RecordingState,
    dimMode: Boolean,
    onDimModeChange: (Boolean) -> Unit,
    onNavigateCalibration: () -> Unit,
) {
    val context = LocalContext.current
    // The repository is looked up once and kept across recompositions; collecting with
    // repo.current as the initial value gives the first frame real settings without waiting for
    // the flow to emit.
    val repo = remember { SettingsRepository.get(context) }
    // Child sections get this State object rather than its value, so they read the latest settings
    // themselves.
    val settingsState = repo.settings.collectAsState(initial = repo.current)
    val settings by settingsState
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // 存储占用：每 30s 刷新一次
    val storage = remember { StorageManager.get(context) }
    var usage by remember { mutableStateOf<StorageUsage?>(null) }
    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves; both isActive and the cancellable delay end it then. Until the first
    // storage.usage() returns, usage stays null and the storage card is not drawn.
    LaunchedEffect(Unit) {
        while (isActive) {
            usage = storage.usage()
            delay(30_000)
        }
    }

    // 表单草稿（数字参数需点保存才应用），初值取首次组合时的设置快照
    val init = remember { settings }
    // Because init is remembered, these drafts keep the user's edits across recompositions and
    // ignore later repository changes. After a save, the fields still show the typed text (for
    // example "5" rather than "5.0"). Values changed elsewhere appear only after the screen leaves
    // and re-enters composition.
    var segmentMinutes by remember { mutableStateOf(fmtNum(init.segmentMinutes)) }
    // Integer settings are rendered with toString, while Double settings go through fmtNum so that
    // whole numbers show without a trailing ".0".
    var dbThreshold by remember { mutableStateOf(init.dbThreshold.toString()) }
    var minEventSeconds by remember { mutableStateOf(fmtNum(init.minEventSeconds)) }
    var mergeGapSeconds by remember { mutableStateOf(fmtNum(init.mergeGapSeconds)) }
    var preRollSeconds by remember { mutableStateOf(init.preRollSeconds.toString()) }
    var postRollSeconds by remember { mutableStateOf(init.postRollSeconds.toString()) }
    var dbOffset by remember { mutableStateOf(init.dbOffset.toString()) }
    var storageQuotaGb by remember { mutableStateOf(fmtNum(init.storageQuotaGb)) }
    var protectHours by remember { mutableStateOf(init.protectHours.toString()) }
    var rawRetainHours by remember { mutableStateOf(fmtNum(init.rawRetainHours)) }
    var locationLabel by remember { mutableStateOf(init.locationLabel) }
    val versionName = remember { appVersionName(context) }

    // autoCheck 来自 UiPrefs（不在 SettingsRepository 中），需持有状态驱动 Switch UI
    val autoCheck = remember { mutableStateOf(UiPrefs.autoCheckUpdates(context)) }

    // Both the save button's error path and saveSettings' success message are shown on this one
    // snackbar host.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 取景校准入口（仅 Idle 可用）
            val canCalibrate = recordingState is RecordingState.Idle
            // The tile is enabled only while recordingState is Idle; in any other state the
            // subtitle explains why it cannot be opened.
            EntryTile(
                title = "取景校准",
                subtitle = if (canCalibrate) "录像开始前调整机位与画面构图" else "仅空闲时可用（录像中不可进入）",
                contentDesc = "取景校准",
                enabled = canCalibrate,
                modifier = Modifier.fillMaxWidth(),
                onClick = onNavigateCalibration,
            )

            // ── 存储占用 ──
            usage?.let { u -> GlassCard { StorageSection(u, settingsState) } }

            // ── 录像分段 ──
            SectionHeader("录像分段")
            // The 0.1 to 1440 range named in the hint is enforced only when saveSettings runs.
            NumberField("分段分钟", "0.1~1440，测试模式固定 0.5 分钟", segmentMinutes) { segmentMinutes = it }

            // ── 音画质量 ──
            SectionHeader("音画质量")
            GlassCard(padding = 14.dp, spacing = 12.dp) {
                AudioQualityContent(scope, repo, settingsState)
            }
            GlassCard(padding = 14.dp, spacing = 12.dp) {
                // Unlike AudioQualityContent, this call returns a function, which is then invoked
                // with the GlassCard content receiver (this).
                VideoQualityContent(scope, repo, settingsState)(this)
            }

            // ── 事件检测 ──
            SectionHeader("事件检测")
            // Accepted as an integer only; a value such as "55.5" fails parsing on save.
            NumberField("触发阈值（估算dB）", "超过该估算声级判定为噪声，10~100", dbThreshold) { dbThreshold = it }
            NumberField("最短持续秒", "超阈持续不足此时长的事件被忽略，0.1~300", minEventSeconds) { minEventSeconds = it }
            NumberField("合并间隔秒", "间隔不超过此时长的噪声合并为一个事件，0.1~300", mergeGapSeconds) { mergeGapSeconds = it }
            // The hint gives only the default. On save, pre-roll is limited to 0 to 120 seconds
            // and post-roll to 0 to 600.
            NumberField("前滚秒", "事件片段向前的余量，默认 2 秒", preRollSeconds) { preRollSeconds = it }
            NumberField("后滚秒", "事件片段向后的余量，默认 2 秒", postRollSeconds) { postRollSeconds = it }

            // ── 分贝与存储 ──
            SectionHeader("分贝与存储")
            // Must be an integer from 30 to 120 when saved.
            NumberField("校准偏移dB", "dBFS 加该偏移得到估算声级，默认 86，30~120", dbOffset) { dbOffset = it }
            NumberField(
                "存储配额GB",
                "默认 6GB，可按需调整；事件目录超限时自动删最旧（保护期内不删）",
                storageQuotaGb,
            ) { storageQuotaGb = it }
            // Whole hours only, from 0 to 720 inclusive.
            NumberField("保护小时", "保护期内的事件不会被配额清理删除，0~720", protectHours) { protectHours = it }
            // Fractional hours are accepted here, such as 1.5, and 0 itself passes the range
            // check.
            NumberField(
                "原始录像保留小时",
                "未触发事件的完整段保留时长，0~24；0=无声段处理完立即删除，2 小时约占用 1.8GB",
                rawRetainHours,
            ) { rawRetainHours = it }
            // The label is never validated; saveSettings trims it before storing, so an empty or
            // whitespace-only entry is stored as an empty string.
            OutlinedTextField(
                value = locationLabel,
                onValueChange = { locationLabel = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("布控地点标签") },
                supportingText = { Text("随事件记录保存，用于区分布控位置") },
                singleLine = true,
                colors = sonicFieldColors(),
            )

            // ── 其他 ──
            SectionHeader("其他")
            // Each switch writes straight to the repository with a copy of the current settings.
            // Its checked state comes from the collected flow, so the switch shows whatever the
            // repository reports after the update.
            SwitchRow(
                title = "测试模式",
                desc = "30 秒/段，用于快速验证全链路",
                checked = settings.testMode,
            ) { v -> scope.launch { repo.update { it.copy(testMode = v) } } }
            // The warning stays visible for as long as the stored testMode flag is on.
            if (settings.testMode) {
                Text(
                    "警告：测试模式仅用于联调验证，会快速产生大量事件文件；正式取证前请务必关闭。",
                    color = SonicColors.recLight,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            SwitchRow(
                title = "开机自动恢复录像",
                desc = "设备重启后自动恢复录像服务",
                checked = settings.autoStartOnBoot,
            ) { v -> scope.launch { repo.update { it.copy(autoStartOnBoot = v) } } }
            SwitchRow(
                title = "屏幕常亮",
                desc = "录像期间保持屏幕点亮（可配合系统充电使用）",
                checked = settings.keepScreenOn,
            ) { v -> scope.launch { repo.update { it.copy(keepScreenOn = v) } } }
            // Dim mode is not kept in the repository; its state and its change handling belong to
            // the caller.
            SwitchRow(
                title = "挂机低亮度",
                desc = "开启后 App 界面亮度降至最低（挂机防烧屏、夜间不刺眼）",
                checked = dimMode,
                onChange = onDimModeChange,
            )

            // saveSettings runs synchronously and returns an error string or null. An error is
            // shown here; on success saveSettings shows its own confirmation once the update
            // finishes.
            GradientButton(
                "保存参数",
                contentDesc = "保存参数",
                modifier = Modifier.padding(top = 4.dp),
                onClick = {
                    val err = saveSettings(
                        scope,
                        segmentMinutes, dbThreshold, minEventSeconds, mergeGapSeconds,
                        preRollSeconds, postRollSeconds, dbOffset, storageQuotaGb, protectHours,
                        rawRetainHours, locationLabel, repo, snackbar,
                    )
                    if (err != null) scope.launch { snackbar.showSnackbar(err) }
                },
            )
            Text(
                "开关类设置即时生效；数字与文本参数点击「保存参数」后生效，其中分段时长自下一段录像开始采用。",
                color = SonicColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )

            SectionHeader("版本与更新")
            GlassCard(padding = 14.dp, spacing = 12.dp) {
                // autoCheck lives in UiPrefs; the card writes both it and this local switch state.
                SettingsVersionColumn(scope, context, versionName, autoCheck)
            }
        }
    }
}

/** 状态行（标签 + 值）。 */
@Composable
internal fun StorageStatusRow(label: String, value: String) {
    // The label takes all the leftover width via weight(1f), which pushes the value to the row's
    // end.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = SonicColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(value, color = SonicColors.textPrimary, style = MonoText.small)
    }
}

@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        color = SonicColors.accent,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun NumberField(label: String, support: String, value: String, onValueChange: (String) -> Unit) {
    // The decimal keyboard is only an input hint; any text can still be entered, and parsing
    // happens only on save.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = { Text(support) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        colors = sonicFieldColors(),
    )
}

@Composable
internal fun SwitchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Each switch gets its title as contentDescription, so accessibility services announce it by
    // that name.
    GlassCard(padding = 14.dp, spacing = 12.dp) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = SonicColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                Text(desc, color = SonicColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Switch(
                checked = checked,
                onCheckedChange = onChange,
                modifier = Modifier.padding(start = 8.dp).semantics { contentDescription = title },
            )
        }
    }
}

/** 紧凑显示数字：整数无小数点，其余保留原样。 */
internal fun fmtNum(v: Double): String = if (v == v.toLong().toDouble()) "${v.toLong()}" else "$v"

/**
 * 校验表单：解析失败或越界返回错误文字由调用方弹 snackbar；全部有效才 repo.update 并提示已保存。
 */
private fun saveSettings(
    scope: CoroutineScope,
    segmentMinutes: String,
    dbThreshold: String,
    minEventSeconds: String,
    mergeGapSeconds: String,
    preRollSeconds: String,
    postRollSeconds: String,
    dbOffset: String,
    storageQuotaGb: String,
    protectHours: String,
    rawRetainHours: String,
    locationLabel: String,
    repo: SettingsRepository,
    snackbar: SnackbarHostState,
): String? {
    // Checks run top to bottom and return at the first failure, so only one error is reported per
    // press. Input is trimmed first, so " 5 " parses as 5.0. All ranges are closed: 0.1 and 1440
    // both pass, while 1440.5 is rejected.
    val seg = segmentMinutes.trim().toDoubleOrNull() ?: return "分段分钟需为数字"
    if (seg !in 0.1..1440.0) return "分段分钟需在 0.1~1440 之间"
    // toIntOrNull rejects decimals, so "60.0" is reported as not being an integer even though its
    // value is whole.
    val th = dbThreshold.trim().toIntOrNull() ?: return "触发阈值需为整数"
    if (th !in 10..100) return "触发阈值需在 10~100 之间"
    val ms = minEventSeconds.trim().toDoubleOrNull() ?: return "最短持续秒需为数字"
    if (ms !in 0.1..300.0) return "最短持续秒需在 0.1~300 之间"
    val mg = mergeGapSeconds.trim().toDoubleOrNull() ?: return "合并间隔秒需为数字"
    if (mg !in 0.1..300.0) return "合并间隔秒需在 0.1~300 之间"
    val pre = preRollSeconds.trim().toIntOrNull() ?: return "前滚秒需为整数"
    if (pre !in 0..120) return "前滚秒需在 0~120 之间"
    val post = postRollSeconds.trim().toIntOrNull() ?: return "后滚秒需为整数"
    if (post !in 0..600) return "后滚秒需在 0~600 之间"
    val off = dbOffset.trim().toIntOrNull() ?: return "校准偏移dB需为整数"
    if (off !in 30..120) return "校准偏移dB需在 30~120 之间"
    val quota = storageQuotaGb.trim().toDoubleOrNull() ?: return "存储配额需为数字"
    // Unlike the other Double fields, the quota has a lower bound of 0.5 rather than 0.1.
    if (quota !in 0.5..1024.0) return "存储配额需在 0.5~1024 GB 之间"
    val ph = protectHours.trim().toIntOrNull() ?: return "保护小时需为整数"
    if (ph !in 0..720) return "保护小时需在 0~720 之间"
    val rh = rawRetainHours.trim().toDoubleOrNull() ?: return "原始录像保留小时需为数字"
    if (rh !in 0.0..24.0) return "原始录像保留小时需在 0~24 之间"
    // The update is launched only after every check has passed, and the function returns null
    // before the write completes. Fields left untouched in the copy keep their stored values, such
    // as the switch flags.
    scope.launch {
        repo.update {
            it.copy(
                segmentMinutes = seg,
                dbThreshold = th,
                minEventSeconds = ms,
                mergeGapSeconds = mg,
                preRollSeconds = pre,
                postRollSeconds = post,
                dbOffset = off,
                storageQuotaGb = quota,
                protectHours = ph,
                locationLabel = locationLabel.trim(),
                rawRetainHours = rh,
            )
        }
        // This line runs only after repo.update returns, so the message follows the completed
        // write.
        snackbar.showSnackbar("已保存；分段参数自下一段录像起生效")
    }
    return null
}

/** The installed versionName, or "未知" when the lookup fails. */
internal fun appVersionName(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "未知"

/**
 * NumberField and the location label field share this palette, so every field on the page has the
 * same focused and unfocused colours.
 */
@Composable
internal fun sonicFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SonicColors.textPrimary,
    unfocusedTextColor = SonicColors.textPrimary,
    focusedBorderColor = SonicColors.accent,
    unfocusedBorderColor = SonicColors.surfaceBorder,
    focusedLabelColor = SonicColors.accent,
    unfocusedLabelColor = SonicColors.textSecondary,
    focusedSupportingTextColor = SonicColors.textTertiary,
    unfocusedSupportingTextColor = SonicColors.textTertiary,
    cursorColor = SonicColors.accent,
)
