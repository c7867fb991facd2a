/*
 * Holds app update state as Compose-observable fields in a singleton and draws the update dialog
 * from them. A silent startup check or a manual check calls AppUpdater.check and stores any update
 * found in pendingUpdate. UpdateDialogHost shows the dialog while that value is non-null.
 * confirmUpdate downloads the package, reporting progress through downloadProgress, then installs
 * it or shows a toast; dismissPending clears the update and stops further silent prompts for this
 * session. Background work runs in one Default-dispatcher scope.
 */
package com.torbevel.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torbevel.app.core.update.AppUpdater
import com.torbevel.app.core.update.HashMismatchException
import com.torbevel.app.core.update.UpdateConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torbevel.app.ui.theme.SonicColors

/**
 * 自动更新状态中心。
 *
 * - 启动静默检查：[scheduleSilentCheck]，启动约 4 秒后检查；
 *   同一个新版本**只提醒一次**（记 lastRemindedUpdateCode），会话内关掉不再弹。
 * - 手动检查：[manualCheck]，不受"只提醒一次"限制，结果以 [ManualResult] 返回。
 * - [pendingUpdate] 非空时由界面渲染更新弹窗。
 */
object UpdateCenter {

    /** 当前待处理的更新（弹窗据此渲染；null = 不弹）。 */
    var pendingUpdate: AppUpdater.UpdateInfo? by mutableStateOf(null)
        /**
         * Only this object writes the value; the UI reads it and recomposes when it changes.
         */
        private set

    /** 非空 = 下载中，值是 0..100 进度；null = 未下载。 */
    var downloadProgress: Int? by mutableStateOf(null)
        private set

    /**
     * Volatile because the flag is read on Default threads and written by callers on other
     * threads.
     */
    @Volatile
    private var silentScheduled = false
    /**
     * Set by dismissPending on the UI side and read inside the delayed silent-check coroutine.
     */
    @Volatile
    private var sessionDismissed = false
    /**
     * SupervisorJob lets one failed launch end without cancelling the scope's other coroutines,
     * such as a running download.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 启动后静默检查一次；[appContext] 用 applicationContext 避免泄漏。 */
    fun scheduleSilentCheck(appContext: Context) {
        // Later calls, for example after activity recreation, do nothing, so at most one silent
        // check is scheduled per process.
        if (silentScheduled) return
        silentScheduled = true
        scope.launch {
            delay(UpdateConfig.SILENT_CHECK_DELAY_MS)
            // Catches a dismissal that happened while the delay was running.
            if (sessionDismissed) return@launch
            // 用户关了"自动检查更新"：静默检查不再打接口也不弹窗，仅手动检测可用
            if (!UiPrefs.autoCheckUpdates(appContext)) return@launch
            // A failed check and a check that finds no update both give null here, so the silent
            // path stays quiet either way.
            val info = AppUpdater.check(appContext).getOrNull() ?: return@launch
            // 同版本只提醒一次：已提醒过这个 versionCode 就不再弹
            if (info.versionCode <= UiPrefs.lastRemindedUpdateCode(appContext)) return@launch
            UiPrefs.setLastRemindedUpdateCode(appContext, info.versionCode)
            pendingUpdate = info
        }
    }

    /** 手动检查结果。 */
    enum class ManualResult { NO_UPDATE, CHECK_FAILED, HAS_UPDATE }

    /** 手动检查：有新版本→设为待处理并返回 HAS_UPDATE；无更新→返回 NO_UPDATE；失败（断网等）或正在检查→返回 CHECK_FAILED。 */
    suspend fun manualCheck(appContext: Context): ManualResult {
        // A second call made while a check is in flight returns CHECK_FAILED at once instead of
        // waiting.
        if (checking) return ManualResult.CHECK_FAILED
        checking = true
        val result = try {
            AppUpdater.check(appContext)
        } finally {
            checking = false
        }
        // Because null covers both failure and no update, isFailure below tells them apart.
        val info = result.getOrNull()
        return when {
            info != null -> {
                pendingUpdate = info
                ManualResult.HAS_UPDATE
            }
            result.isFailure -> ManualResult.CHECK_FAILED
            else -> ManualResult.NO_UPDATE
        }
    }

    /**
     * Compose state, so the UI can show that a manual check is running.
     */
    var checking: Boolean by mutableStateOf(false)
        private set

    /** 确认更新：下载后拉起安装；失败时关弹窗并提示。 */
    fun confirmUpdate(appContext: Context, info: AppUpdater.UpdateInfo) {
        // Stops a second tap from starting a parallel download.
        if (downloadProgress != null) return
        // Setting 0 right away switches the dialog to its downloading state before the coroutine
        // starts.
        downloadProgress = 0
        scope.launch {
            // A negative progress value makes the dialog show an indeterminate bar instead of a
            // percentage.
            val result = AppUpdater.download(appContext, info) { p -> downloadProgress = p }
            // Cleared before the success or failure branch, so a later attempt can start again.
            downloadProgress = null
            result.onSuccess { apk ->
                pendingUpdate = null
                AppUpdater.install(appContext, apk)
            }.onFailure { e ->
                pendingUpdate = null
                // The exception's own message wins, and the fallback text depends on whether the
                // hash check failed.
                val msg = when (e) {
                    is HashMismatchException -> e.message ?: "更新包校验失败，已取消更新"
                    else -> e.message ?: "下载失败，请检查网络后重试"
                }
                toast(appContext, msg)
            }
        }
    }

    /** 关弹窗；本会话内不再静默提醒。 */
    fun dismissPending() {
        pendingUpdate = null
        sessionDismissed = true
    }

}

internal fun toast(context: Context, msg: String) {
    // Posted to the main looper because callers may run on Dispatchers.Default.
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}

/**
 * App 级更新弹窗：有待处理的更新时显示；下载进行中时按钮禁用，弹窗不可关闭。
 */
@Composable
fun UpdateDialogHost() {
    val context = LocalContext.current
    // Nothing is composed while no update is pending; a change to that state recomposes this host.
    val pending = UpdateCenter.pendingUpdate ?: return
    val downloading = UpdateCenter.downloadProgress != null

    AlertDialog(
        onDismissRequest = {
            if (!downloading) {
                UpdateCenter.dismissPending()
            }
        },
        title = { Text("发现新版本 v${pending.versionName}") },
        text = {
            Column {
                Text(
                    text = pending.notes.ifBlank { "修复若干问题，优化使用体验" },
                    style = MaterialTheme.typography.bodyMedium,
                )
                val size = pending.sizeBytes
                // A null or zero size hides the size line.
                if (size != null && size > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "更新包大小：${Fmt.bytes(size)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = SonicColors.textSecondary,
                    )
                }
                val progress = UpdateCenter.downloadProgress
                if (progress != null) {
                    Spacer(Modifier.height(12.dp))
                    // 0..100 maps to a bar fraction, so 45 becomes 0.45; a negative value falls
                    // through to the indeterminate bar.
                    if (progress >= 0) {
                        LinearProgressIndicator(
                            progress = { progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "下载中 $progress%",
                            style = MaterialTheme.typography.bodySmall,
                            color = SonicColors.textSecondary,
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "下载中…",
                            style = MaterialTheme.typography.bodySmall,
                            color = SonicColors.textSecondary,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { UpdateCenter.confirmUpdate(context.applicationContext, pending) },
                enabled = !downloading,
            ) { Text("确认更新") }
        },
        dismissButton = {
            TextButton(
                onClick = { UpdateCenter.dismissPending() },
                modifier = Modifier.padding(start = 8.dp),
                enabled = !downloading,
            ) {
                Text("稍后再说")
            }
        },
    )
}
