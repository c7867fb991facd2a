/*
 * Builds each notification the recording feature posts and posts them through one
 * permission-checked entry point. ensureChannels registers the three channels that the builders
 * name by id, so it has to run before anything is posted. recordingNotification wires its
 * pause/resume and stop buttons to RecordingService actions and its body tap to MainActivity. The
 * alert builders all go through alertNotification, which shares the alerts channel and the same
 * open-app tap target. Callers pair each built Notification with one of the public ids and pass
 * both to safeNotify.
 */
package com.torbevel.app.core.record

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.torbevel.app.MainActivity
import com.torbevel.app.R
import java.util.Locale

/**
 * 通知渠道与通知构造。
 * 通知栏按钮的 PendingIntent 指向 RecordingService，由其按 intent action 分发；
 * 这里只负责 PendingIntent 的请求码与承载 Intent。
 *
 * 渠道 id：recording_foreground / alerts / boot_fallback，重要性分别为 IMPORTANCE_LOW /
 * HIGH / HIGH（渠道首次创建后 importance 不可再改）。
 */
object AppNotifications {

    /**
     * Builders pick their channel only through these ids, so a notification built before
     * ensureChannels has run targets a channel that does not exist yet.
     */
    private const val CHANNEL_RECORDING = "recording_foreground"
    private const val CHANNEL_ALERTS = "alerts"
    private const val CHANNEL_BOOT = "boot_fallback"

    /** 通知 id：录制前台通知。 */
    const val NOTIF_ID_RECORDING = 1001
    /** 通知 id：开机自启失败降级提示。 */
    const val NOTIF_ID_BOOT_FALLBACK = 1002
    /** 通知 id：外接电源插拔提示。 */
    const val NOTIF_ID_POWER = 1003
    /** 通知 id：过热警告。 */
    const val NOTIF_ID_TEMPERATURE = 1004
    /** 通知 id：存储空间不足，自动停止录制。 */
    const val NOTIF_ID_STORAGE = 1005

    // 通知栏 PendingIntent 的请求码。
    private const val REQ_TOGGLE = 1
    /**
     * Distinct request codes keep the toggle, stop and open-app PendingIntents apart; with
     * FLAG_UPDATE_CURRENT, a matching code and equal Intent reuse the existing PendingIntent
     * instead of creating another.
     */
    private const val REQ_STOP = 2
    /**
     * Three builders use this code with an identical MainActivity Intent, so they all resolve to
     * one shared PendingIntent.
     */
    private const val REQ_OPEN_APP = 3

    /**
     * Calling this again with existing ids creates no duplicates; it only updates names and
     * descriptions from the current string resources.
     */
    fun ensureChannels(context: Context) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RECORDING,
                context.getString(R.string.notification_channel_recording_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.notification_channel_recording_desc)
                // No launcher badge for the long-running recording notification.
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_BOOT,
                context.getString(R.string.notification_channel_boot_name),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        // 告警通道（电源/过热/存储等）
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                context.getString(R.string.notification_channel_alerts_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.notification_channel_alerts_desc)
            },
        )
    }

    /**
     * 构造录制前台通知。
     * @param paused 是否暂停态
     * @param segmentIndex 屏显分段序号
     * @param eventsProduced 本场累计事件数
     * @param stopping 是否处于停止过渡态
     */
    fun recordingNotification(
        context: Context,
        paused: Boolean,
        segmentIndex: Int,
        eventsProduced: Int,
        stopping: Boolean,
    ): Notification {
        // 显式 Intent + FLAG_IMMUTABLE
        val togglePi = PendingIntent.getService(
            context,
            REQ_TOGGLE,
            Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_TOGGLE_PAUSE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopPi = PendingIntent.getService(
            context,
            REQ_STOP,
            Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping the notification body only opens the app and leaves recording untouched.
        val openPi = PendingIntent.getActivity(
            context,
            REQ_OPEN_APP,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // 停止中/暂停态/录制中各自的文案
        val text = when {
            // stopping is checked before paused, so stopping=true with paused=true shows the
            // stopping text, while the toggle button below still reads resume because it looks
            // only at paused.
            stopping -> context.getString(R.string.notification_stopping_text)
            // Only the recording text takes arguments; for example, segmentIndex=3 and
            // eventsProduced=12 are formatted into it as 3 and 12.
            paused -> context.getString(R.string.notification_paused_text)
            else -> context.getString(R.string.notification_recording_text, segmentIndex, eventsProduced)
        }

        // Ongoing keeps the user from swiping it away, and the low-importance channel plus
        // setSilent keep frequent rebuilds with new counts from making sound.
        return NotificationCompat.Builder(context, CHANNEL_RECORDING)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(context.getString(R.string.notification_recording_title))
            .setContentText(text)
            .setContentIntent(openPi)
            .setOngoing(true)
            // 频繁更新时不重复提醒
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .addAction(
                0,
                context.getString(if (paused) R.string.notification_action_resume else R.string.notification_action_pause),
                togglePi,
            )
            .addAction(0, context.getString(R.string.notification_action_stop), stopPi)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /** 开机自启失败时的降级提示通知。 */
    fun bootFallbackNotification(context: Context): Notification {
        // 显式 Intent + FLAG_IMMUTABLE
        val openPi = PendingIntent.getActivity(
            context,
            REQ_OPEN_APP,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Auto-cancel removes it once tapped; PRIORITY_HIGH matches the channel's HIGH importance
        // on systems that rank by priority instead of by channel.
        return NotificationCompat.Builder(context, CHANNEL_BOOT)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.getString(R.string.boot_fallback_title))
            .setContentText(context.getString(R.string.boot_fallback_text))
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .build()
    }

    /** 外接电源插拔提示。 */
    fun powerAlertNotification(context: Context, connected: Boolean): Notification {
        // connected picks title and text from the same branch, so the two always describe the same
        // event.
        val title = context.getString(
            if (connected) R.string.notification_power_connected_title
            else R.string.notification_power_disconnected_title,
        )
        val text = context.getString(
            if (connected) R.string.notification_power_connected_text
            else R.string.notification_power_disconnected_text,
        )
        return alertNotification(context, title, text)
    }

    /** 过热警告。 */
    fun overheatNotification(context: Context, celsius: Double): Notification {
        val title = context.getString(R.string.notification_overheat_title)
        // A fixed locale keeps '.' as the decimal point whatever the device language, and %.1f
        // rounds to one place; for example, 45.67 becomes 45.7.
        val text = context.getString(R.string.notification_overheat_text, String.format(Locale.CHINA, "%.1f", celsius))
        return alertNotification(context, title, text)
    }

    /** 存储空间不足自动停止告警。 */
    fun storageStopNotification(context: Context): Notification {
        // Takes no dynamic values, so every call yields the same title and text.
        return alertNotification(
            context,
            context.getString(R.string.notification_storage_title),
            context.getString(R.string.notification_storage_text),
        )
    }

    /**
     * BigTextStyle lets long alert text expand past one line, and auto-cancel clears the alert
     * once the user taps through to the app.
     */
    private fun alertNotification(context: Context, title: String, text: String): Notification {
        val openPi = PendingIntent.getActivity(
            context,
            REQ_OPEN_APP,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .build()
    }

    /**
     * 发出通知。
     *
     * - Android 13+ 未授予 POST_NOTIFICATIONS 时直接跳过
     * - notify 抛出的 [SecurityException] 被忽略
     * - 渠道需先经 [ensureChannels] 创建
     */
    fun safeNotify(context: Context, id: Int, notification: Notification) {
        // On API 33 and above, a missing POST_NOTIFICATIONS grant makes this return before the
        // manager is touched; the notification is dropped, not queued or retried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        try {
            // Posting under an id already shown replaces that notification, so repeated calls with
            // NOTIF_ID_RECORDING keep updating a single entry.
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // 未授权时忽略，提示非强制
        }
    }
}
