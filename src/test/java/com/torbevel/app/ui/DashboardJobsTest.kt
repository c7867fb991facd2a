/*
 * Launches MainActivity through the ComposeTree helpers and checks dashboard behavior that reaches
 * the system. It covers the first-open permission wizard and the guide card's rows, the live level
 * monitor's hold on the microphone, window flags driven by two settings, a camera failure shown on
 * the status strip, and the calibration preview binding the back camera. Permission requests are
 * answered by hand through the activity shadow, and the last answered request is remembered so a
 * new one can be told apart. After each test, CameraX's process-wide provider is shut down so the
 * next test sees the cameras registered for it.
 */
package com.torbevel.app.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.torbevel.app.ComposeTree
import com.torbevel.app.TestMedia
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.core.monitor.LiveDbMonitor
import com.torbevel.app.core.record.RecordingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DashboardJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestMedia.resetSingletons()

    /**
     * The request last passed to answer. The shadow keeps returning it until a newer request is
     * made, so requested skips it by identity.
     */
    private var answered: Any? = null

    /** The permissions of the newest request not yet answered, or null. */
    private fun requested(activity: android.app.Activity) =
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.requestedPermissions?.toList()

    private fun answer(activity: android.app.Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission!!
        answered = request
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Results use 0 for granted and -1 for denied, the values of PERMISSION_GRANTED and
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
    }

    /** The wizard waits 400 ms between its steps. */
    private fun nextRequest(activity: android.app.Activity): List<String>? {
        // 1500 ms covers the wizard's 400 ms pause several times over. Null after that means no
        // further request came.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            requested(activity)?.let { return it }
            // Each round advances both the looper and real time by 50 ms, so the wizard's pause
            // passes whichever clock it uses.
            ComposeTree.idle(50); Thread.sleep(50)
        }
        return null
    }

    @Test
    fun firstOpenWizard_asksEachPermissionInTurnOnce_guideRowsAskTheirOwn() {
        val activity = ComposeTree.launch()
        // The first step asks for the camera alone, and denying it still moves the wizard on to
        // audio.
        assertEquals(listOf(Manifest.permission.CAMERA), requested(activity))
        answer(activity, granted = false)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), nextRequest(activity))
        answer(activity, granted = true)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), nextRequest(activity))
        answer(activity, granted = true)
        assertEquals(null, nextRequest(activity))

        // once ever: a new start asks nothing by itself
        val again = ComposeTree.launch()
        // A second launch asks nothing, so the wizard's completion outlives the first activity.
        assertEquals(null, nextRequest(again))

        // the guide card's rows: camera still missing, battery row opens the system request
        ComposeTree.click(activity, "相机权限授权")
        // The camera row asks again because camera was denied in the wizard.
        assertEquals(listOf(Manifest.permission.CAMERA), requested(activity))
        answer(activity, granted = true)
        ComposeTree.click(activity, "去设置")
        // Drains started activities until the battery-optimization request, since other starts may
        // come before it.
        val battery = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The request names this app's package as a package: URI.
        assertEquals("package:com.torbevel.app", battery.dataString)

        // With the battery exemption on and every permission granted, a new launch shows no guide
        // heading and offers the start button.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ComposeTree.launch().let {
            assertFalse("使用前授权" in ComposeTree.texts(it))
            assertTrue("开始录像" in ComposeTree.texts(it))
        }
    }

    @Test
    fun liveLevel_followsTheMicrophone_andIsReleasedWhenTheActivityStops() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var amplitude = 8000
        TestMedia.micTone(20) { amplitude }
        val controller = Robolectric.buildActivity(com.torbevel.app.MainActivity::class.java)
        val activity = ComposeTree.launch(controller)
        // The shown level is the first on-screen text that parses as a number.
        fun shownDb() = ComposeTree.texts(activity).firstNotNullOfOrNull { it.toDoubleOrNull() }
        // Amplitude 8000 must read above 70, and amplitude 30 must read below 25.
        ComposeTree.waitUntil { (shownDb() ?: 0.0) > 70 }
        amplitude = 30
        ComposeTree.waitUntil { (shownDb() ?: 99.0) < 25 }
        assertTrue(LiveDbMonitor.active.value)
        // Pausing and stopping the activity must release the monitor.
        controller.pause().stop()
        ComposeTree.waitUntil { !LiveDbMonitor.active.value }

        // an external source taking over and letting go while nobody holds the monitor leaves the mic off
        LiveDbMonitor.setExternalDriven(app, true)
        LiveDbMonitor.setExternalDriven(app, false)
        // Waits in real time, so any delayed restart would happen before the check.
        Thread.sleep(500)
        assertFalse(LiveDbMonitor.active.value)
    }

    @Test
    fun keepScreenOn_andDimDisplay_followTheirSettings_onTheWindow() {
        val activity = ComposeTree.launch()
        val view = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Walks the view tree level by level until the Compose root view, whose keepScreenOn
        // reflects the setting.
        fun composeView() = generateSequence(listOf<android.view.View>(view)) { level -> level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null } }
            .flatten().first { it is androidx.compose.ui.platform.ViewRootForTest }
        assertTrue(composeView().keepScreenOn)
        ComposeTree.click(activity, "设置")
        ComposeTree.click(activity, "屏幕常亮")
        ComposeTree.waitUntil { !composeView().keepScreenOn }
        ComposeTree.click(activity, "挂机低亮度")
        // Dim mode sets the window brightness to 0.01, and turning it off restores
        // BRIGHTNESS_OVERRIDE_NONE.
        assertEquals(0.01f, activity.window.attributes.screenBrightness, 0f)
        ComposeTree.click(activity, "挂机低亮度")
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness, 0f)
    }

    @Test
    fun cameraFailure_showsTheErrorOnTheStatusStrip_andTheServiceStops() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Plenty of free storage (2^20 blocks), so only the camera can end the session.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        val activity = ComposeTree.launch()
        ComposeTree.click(activity, "开始录像")
        // Tapping start sets Starting immediately, before any service is created.
        assertEquals(RecordingState.Starting, RecordingService.state.value)
        // Creates the service from the intent the tap queued. With no camera able to bind video
        // capture, its loop ends in Error.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // no camera here can bind a video capture: the loop ends with the Error state
        ComposeTree.waitUntil { RecordingService.state.value is RecordingState.Error }
        val texts = ComposeTree.texts(activity)
        assertTrue(texts.toString(), "出现问题，正在恢复" in texts)
        assertTrue(texts.any { it.startsWith("相机不可用（相机绑定失败") })
        // After the error, the service stops itself.
        ComposeTree.waitUntil { shadowOf(service.get()).isStoppedBySelf }
    }

    /** CameraX keeps one provider per process, holding the cameras it found first: start from a fresh one. */
    @After fun shutdownCameraProvider() {
        // shutdown returns a future. Waiting on it makes the next getInstance build a new
        // provider.
        val done = ProcessCameraProvider.shutdown()
        ComposeTree.waitUntil { done.isDone }
    }

    private fun previewView(v: View): PreviewView? = v as? PreviewView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { previewView(g.getChildAt(it)) } }

    @Test
    fun calibration_showsErrorAndRetryWithoutCamera_thenBindsTheBackCameraUnderTheGrid() {
        // Shuts down first so the provider created here finds no camera and the calibration screen
        // shows its error.
        shutdownCameraProvider()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = ComposeTree.launch()
        ComposeTree.click(activity, "设置")
        ComposeTree.click(activity, "取景校准")
        ComposeTree.waitUntil { ComposeTree.texts(activity).any { it.startsWith("相机暂不可用：") } && "重试" in ComposeTree.texts(activity) }

        // a camera that appears later is seen by a new provider, which 重试 asks for
        shutdownCameraProvider()
        // The camera is added only after shutdown, so just the provider that retry asks for will
        // see it.
        TestMedia.addBackCamera()
        ComposeTree.click(activity, "重试")
        ComposeTree.waitUntil { "重试" !in ComposeTree.texts(activity) }
        val camera = ProcessCameraProvider.getInstance(app).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
        ComposeTree.waitUntil { camera.cameraState.value?.type == CameraState.Type.OPEN }

        // the grid's thirds are drawn over the (black) preview
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val preview = previewView(decor)!!
        val at = IntArray(2).also { preview.getLocationInWindow(it) }
        // Samples the row through the vertical middle of the preview.
        val y = at[1] + preview.height / 2
        // Uses the pixel's blue byte as brightness, which is enough to tell the black preview from
        // a lighter grid line.
        fun brightness(x: Int) = bitmap.getPixel(x, y) and 0xFF
        // One sixth across lies between the left edge and the first third line, so it must be dark
        // preview.
        assertTrue(brightness(at[0] + preview.width / 6) < 40)
        // Within ±2 px of one third across, at least one pixel must be bright: the first grid
        // line.
        assertTrue(((at[0] + preview.width / 3 - 2)..(at[0] + preview.width / 3 + 2)).maxOf(::brightness) > 80)
    }
}
