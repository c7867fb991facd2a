/*
 * Handles only the boot-completed broadcast, and only when both auto-start on boot and the stored
 * recording flag are set. It then starts the recording service, and if that throws, it posts a
 * fallback notification instead.
 */
package com.torbevel.app.core.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.torbevel.app.core.record.AppNotifications
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.core.settings.SettingsRepository

/**
 * 开机自启（可开关）：开机时若开启自启且上次在录制，则恢复录制服务。
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val repo = SettingsRepository.get(context)
        if (!repo.current.autoStartOnBoot || !repo.wasRecording) return
        // 启动失败时改发通知，让用户手动恢复。
        val pending = goAsync()
        try {
            RecordingService.start(context)
            Log.i(TAG, "开机自动恢复录像服务")
        } catch (t: Throwable) {
            Log.w(TAG, "开机恢复录像失败: ${t.javaClass.simpleName}: ${t.message}")
            // Channels are ensured before posting, so the fallback notification has a channel to
            // post to.
            AppNotifications.ensureChannels(context)
            AppNotifications.safeNotify(context, AppNotifications.NOTIF_ID_BOOT_FALLBACK,
                AppNotifications.bootFallbackNotification(context))
        } finally {
            pending.finish()
        }
    }

    private companion object { const val TAG = "BootReceiver" }
}
