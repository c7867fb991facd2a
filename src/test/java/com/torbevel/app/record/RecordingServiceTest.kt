/*
 * Drives RecordingService through its start helper and its action intents, reading the shared
 * state flow, the foreground notification and the posted notifications. The back camera is
 * registered without streams, so a session stays in Starting, and pause, resume and stop are
 * checked from that state. The protection checks (battery temperature, power connection, free
 * storage) are reached by calling private methods through reflection. The live tracker is fed by a
 * mic tone while the private state flow is set to Recording by hand.
 */
package com.torbevel.app.record

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import com.torbevel.app.TestMedia
import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.core.settings.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The recording service started by its intents. The stand-in back camera has no stream map, so
 * CameraX never finishes opening it: the service stays in Starting with its notification and
 * protection running, which is as far as a camera here gets before recording (see README).
 */
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        TestMedia.resetSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // 8 GiB free (8 shl 30 bytes), so storage protection stays quiet unless a test lowers it.
        freeStorage(8L shl 30)
        TestMedia.addBackCamera(withStreams = false)
    }

    private fun freeStorage(bytes: Long) =
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, (bytes / 4096).toInt(), (bytes / 4096).toInt())

    /**
     * Advances the main looper clock by ms and runs any work that falls due in that span.
     */
    private fun idle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts recording the way the app does, and has the system create the service it asked for. */
    private fun startRecording(): ServiceController<RecordingService> {
        RecordingService.start(app)
        // Builds the service from the intent the start helper queued, then delivers onStartCommand
        // with startId 1.
        val controller = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
        return controller
    }

    private fun command(controller: ServiceController<RecordingService>, action: String) {
        // Reuses the same controller so the action reaches the running instance, with startId 2.
        controller.withIntent(Intent(app, RecordingService::class.java).setAction(action)).startCommand(0, 2)
        idle()
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun actions(n: Notification) = n.actions.map { it.title.toString() }

    @Test
    fun start_pauseDuringStarting_resume_stop_followedByTheNotification() {
        val controller = startRecording()
        val service = controller.get()
        // Without camera streams, the session never leaves Starting.
        assertEquals(RecordingState.Starting, RecordingService.state.value)
        assertTrue(SettingsRepository.get(app).wasRecording)
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("噪声取证录像中", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("暂停", "停止"), actions(foreground))

        // pausing while still Starting flips only the flag: the state stays, the notification follows
        command(controller, RecordingService.ACTION_TOGGLE_PAUSE)
        assertEquals(RecordingState.Starting, RecordingService.state.value)
        // 1001 is the foreground notification, which is reposted with new text and actions on each
        // change.
        assertEquals("已暂停，点击继续恢复录像", text(nm.getNotification(1001)))
        assertEquals(listOf("继续", "停止"), actions(nm.getNotification(1001)))
        command(controller, RecordingService.ACTION_TOGGLE_PAUSE)
        // Resuming restores the running text with both counters at zero, since no segment was
        // recorded.
        assertEquals("第 0 段 · 已侦测 0 起事件", text(nm.getNotification(1001)))

        // stop while paused: the stop text wins and wasRecording is cleared
        command(controller, RecordingService.ACTION_TOGGLE_PAUSE)
        command(controller, RecordingService.ACTION_STOP)
        assertFalse(SettingsRepository.get(app).wasRecording)
        assertEquals("正在停止，封存当前段…", text(nm.getNotification(1001)))
        // Destroying the service returns the shared state to Idle.
        controller.destroy()
        assertEquals(RecordingState.Idle, RecordingService.state.value)
    }

    @Test
    fun protection_powerOverheatAndLowStorage_notify_andLowStorageStopsRecording() {
        // Temperature is given in tenths of a degree: 452 is 45.2 °C, above the 45.0 alert point.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 452))
        // 512 MiB free is low enough to set off the low-storage stop.
        freeStorage(512L shl 20)
        // Protection as a recording session starts it (startNewLoop), without the camera whose failure
        // here would end the session at once.
        val service = Robolectric.buildService(RecordingService::class.java).create().get()
        // Calls the private startProtection with 0 through reflection, so protection runs without
        // a camera session.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "startProtection", ReflectionHelpers.ClassParameter.from(Int::class.java, 0))
        idle()

        assertEquals("电池温度 45.2°C，请改善散热或暂停录像", text(nm.getNotification(1004)))
        assertEquals("存储空间不足，已停止录像", title(nm.getNotification(1005)))
        assertFalse(SettingsRepository.get(app).wasRecording)
        // Low storage takes the same path as the stop action: wasRecording is cleared and the
        // stopping text is shown.
        assertEquals("正在停止，封存当前段…", text(nm.getNotification(1001)))

        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle()
        assertEquals("电源已断开", title(nm.getNotification(1003)))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        assertEquals("已接通电源", title(nm.getNotification(1003)))
    }

    @Test
    fun overheatAlert_firesOnceAt45_andRearmsOnlyBelow42() {
        val service = Robolectric.buildService(RecordingService::class.java).create().get()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Cancels 1004 first, so each call reports only whether this check posted the alert.
        fun checkAt(tenths: Int): Boolean {
            manager.cancel(1004)
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))
            ReflectionHelpers.callInstanceMethod<Unit>(service, "checkOverheat")
            return nm.getNotification(1004) != null
        }
        // Trace: 44.9 stays silent. 45.0 fires and disarms. 47.0 and 42.0 stay silent, because
        // rearming needs a value below 42.0. 45.5 is still disarmed. 41.9 rearms without an alert.
        // 45.5 then fires.
        assertFalse(checkAt(449))
        assertTrue(checkAt(450))
        assertFalse(checkAt(470))
        assertFalse(checkAt(420))   // 42.0 is not below 42: still not re-armed
        assertFalse(checkAt(455))
        assertFalse(checkAt(419))
        assertTrue(checkAt(455))
    }

    @Test
    fun onlineTracker_turnsLoudLiveSamplesIntoPendingEvents_whileRecording() {
        var loud = true
        // The amplitude is read from loud on each sample, so flipping the flag changes the live
        // level.
        TestMedia.micTone(5) { if (loud) 8000 else 3 }
        val service = Robolectric.buildService(RecordingService::class.java).create().get()
        // A segment is being recorded (the stand-in camera records none: see README)
        @Suppress("UNCHECKED_CAST")
        (ReflectionHelpers.getStaticField<Any>(RecordingService::class.java, "_state") as kotlinx.coroutines.flow.MutableStateFlow<RecordingState>)
            .value = RecordingState.Recording("SEG_1.mp4", System.currentTimeMillis(), 900_000, 0)
        // live samples carry wall-clock times: 1.6 s loud, then quiet past the 3 s merge gap
        for (step in 0 until 40) {
            // Step 8 comes after 8 × 200 ms = 1.6 s of loud samples.
            if (step == 8) loud = false
            idle(200)
            // Real sleep as well as looper time, because samples carry wall-clock times and the
            // merge gap is measured on that clock.
            Thread.sleep(200)
            // Leaves as soon as an event appears. The 40 steps cap the real wait at about 8 s.
            if (EventsRepository.get(app).current.isNotEmpty()) break
        }
        val pending = EventsRepository.get(app).current.filter { it.pending }
        assertEquals(1, pending.size)
        assertTrue(pending.single().peakDb > 70)
        assertTrue(pending.single().id.startsWith("PEND_"))
        service.onDestroy()
    }
}
