/*
 * Sends the boot-completed broadcast to BootReceiver and checks that RecordingService starts only
 * when both the auto-start setting is on and the saved wasRecording flag is set. A second test
 * calls onReceive directly with a context whose foreground start throws, and expects a fallback
 * notification instead of a crash.
 */
package com.torbevel.app.record

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.torbevel.app.TestMedia
import com.torbevel.app.core.boot.BootReceiver
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.core.settings.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = SettingsRepository.get(app)

    @Before fun setUp() {
        TestMedia.resetSingletons()
        // The notification permission lets the fallback notification be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(app, BootReceiver::class.java)))
        // The broadcast is delivered on the main looper, and idling it runs onReceive before the
        // asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bootResumesRecording_onlyWithAutoStartOnAndARecordingBefore() {
        repo.wasRecording = true
        boot()
        // With wasRecording set and auto-start at its default, the boot starts the service.
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        runBlocking { repo.update { it.copy(autoStartOnBoot = false) } }
        boot()
        // nextStartedService consumes each start it returns, so null means this boot started
        // nothing.
        assertNull(shadowOf(app).nextStartedService)

        runBlocking { repo.update { it.copy(autoStartOnBoot = true) } }
        repo.wasRecording = false
        boot()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aStartThatThrows_postsTheFallbackNotification() {
        repo.wasRecording = true
        // Wraps the app context but throws from startForegroundService, so the receiver's start
        // attempt fails.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw IllegalStateException("background start not allowed")
        }
        val receiver = BootReceiver()
        // onReceive is called outside a real broadcast, so a pending result is attached by hand
        // through Robolectric's ShadowBroadcastPendingResult.create: result code 0, no data, no
        // extras, not ordered.
        receiver.setPendingResult(org.robolectric.util.ReflectionHelpers.callStaticMethod(
            Class.forName("org.robolectric.shadows.ShadowBroadcastPendingResult"), "create",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Int::class.java, 0),
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(String::class.java, null),
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle::class.java, null),
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Boolean::class.java, false)))
        receiver.onReceive(refusing, Intent(Intent.ACTION_BOOT_COMPLETED))
        // 1002 is the notification id where the fallback is expected on the app's manager.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        assertEquals("录像未能自动恢复", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString())
    }
}
