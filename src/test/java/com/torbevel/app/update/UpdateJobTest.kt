/*
 * Runs the update flow against a local Python server that serves a manifest and the temp APK.
 * serve starts the server and points the torbevel.updateManifestUrl system property at it, and
 * tearDown stops it and clears the property. The tests cover the silent check's dialog, the manual
 * check's toasts, and the download. The test completes the download itself: it fetches the
 * enqueued request's url and sets the shadow DownloadManager's status, so the app goes on to
 * verify and install.
 */
package com.torbevel.app.update

import android.app.DownloadManager
import android.content.Intent
import com.torbevel.app.ComposeTree
import com.torbevel.app.TestMedia
import com.torbevel.app.core.update.AppUpdater
import com.torbevel.app.core.update.UpdateConfig
import com.torbevel.app.ui.UiPrefs
import com.torbevel.app.ui.UpdateCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The update job against the stand-in update server (stubs/update_server.py) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class UpdateJobTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var server: Process? = null
    /**
     * 50,000 patterned bytes, shown as 48.8 KB (50000 / 1024 ≈ 48.83).
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(50_000) { (it * 7).toByte() }) }

    private fun serve(versionCode: Int) {
        // Stops any previous server, so each call leaves only one running.
        server?.destroy()
        val p = ProcessBuilder("python3", "stubs/update_server.py", "--apk", apk.path,
            "--version-code", "$versionCode", "--version-name", "$versionCode.0", "--notes", "修复录像中断").start()
        server = p
        // Blocks until the server prints its first line, PORT followed by the port number.
        val port = p.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        System.setProperty("torbevel.updateManifestUrl", "http://127.0.0.1:$port/update.json")
    }

    @Before fun setUp() = TestMedia.resetSingletons()

    @After fun tearDown() {
        server?.destroy()
        System.clearProperty("torbevel.updateManifestUrl")
    }

    private fun silentCheckAgain(activity: android.app.Activity) {
        TestMedia.resetSingletons()
        UpdateCenter.scheduleSilentCheck(app)
        // let both clocks pass the check's delay and its fetch
        val end = System.currentTimeMillis() + UpdateConfig.SILENT_CHECK_DELAY_MS + 2000
        // Each round calls ComposeTree.idle(20) and sleeps 20 ms of real time, until the check
        // delay plus 2 s has passed.
        while (System.currentTimeMillis() < end) { ComposeTree.idle(20); Thread.sleep(20) }
        assertFalse(ComposeTree.texts(activity).any { it.startsWith("发现新版本") })
    }

    @Test
    fun silentCheck_showsDialogOncePerNewVersion_andNotWhileAutoCheckIsOff() {
        serve(2)
        val activity = ComposeTree.launch()
        ComposeTree.waitUntil { "发现新版本 v2.0" in ComposeTree.texts(activity) }
        val texts = ComposeTree.texts(activity)
        assertTrue("修复录像中断" in texts)
        assertTrue("更新包大小：48.8 KB" in texts)
        ComposeTree.click(activity, "稍后再说")
        // Dismissing records the offered code 2 as last reminded, so the same version does not
        // remind again.
        assertEquals(2, UiPrefs.lastRemindedUpdateCode(app))

        silentCheckAgain(activity)

        // Version 3 would be new, but with automatic checks switched off the silent check shows
        // nothing and the reminded code stays 2.
        serve(3)
        ComposeTree.click(activity, "设置")
        ComposeTree.click(activity, "自动检查更新")
        assertFalse(UiPrefs.autoCheckUpdates(app))
        silentCheckAgain(activity)
        assertEquals(2, UiPrefs.lastRemindedUpdateCode(app))
    }

    @Test
    fun manualCheck_toastsItsOutcome_andConfirmDownloadsVerifiesAndInstalls() {
        // Automatic checks are off, so no silent dialog interferes with the manual checks.
        UiPrefs.setAutoCheckUpdates(app, false)
        val activity = ComposeTree.launch()
        ComposeTree.click(activity, "设置")

        // A manifest url on port 9, which the test expects to fail, giving the failure toast.
        System.setProperty("torbevel.updateManifestUrl", "http://127.0.0.1:9/update.json")
        ComposeTree.click(activity, "检测更新")
        ComposeTree.waitUntil { ShadowToast.getTextOfLatestToast() == "检查失败，请稍后再试" }
        // A manifest for version 1 is not newer, hence 已是最新版本.
        serve(1)
        ComposeTree.click(activity, "检测更新")
        ComposeTree.waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        serve(2)
        ComposeTree.click(activity, "检测更新")
        ComposeTree.waitUntil { "发现新版本 v2.0" in ComposeTree.texts(activity) }

        val apkFile = confirmAndPlayDownloadManager(activity)
        var install: Intent? = null
        // Polls until a view intent has been started and keeps the first one.
        ComposeTree.waitUntil { startedViews().firstOrNull()?.also { install = it } != null }
        install!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(UpdateConfig.APK_MIME, install.type)
        assertEquals(UpdateConfig.FILE_PROVIDER_AUTHORITY, install.data!!.authority)
        // The downloaded file matches the served APK byte for byte.
        assertTrue(apkFile.readBytes().contentEquals(apk.readBytes()))
    }

    @Test
    fun tamperedApk_isRejected_andLeavesNoFile() {
        val activity = manualCheckFindsV2()
        // The APK changes after the manifest was fetched, so the downloaded bytes no longer match
        // its SHA-256.
        apk.writeBytes(ByteArray(50_000) { 1 })

        val apkFile = confirmAndPlayDownloadManager(activity)
        ComposeTree.waitUntil { ShadowToast.getTextOfLatestToast() == "更新包校验失败（SHA-256 不匹配），已取消更新" }
        assertFalse(apkFile.exists())
        // A rejected package starts no installer view.
        assertTrue(startedViews().isEmpty())
    }

    @Test
    fun downloadRemovedFromTheDownloadManager_endsWithAToast_andClosesTheDialog() {
        val activity = manualCheckFindsV2()
        val id = confirmUpdate(activity)
        // the user cancels it from the download notification
        app.getSystemService(DownloadManager::class.java)!!.remove(id)
        ComposeTree.waitUntil { ShadowToast.getTextOfLatestToast() == "下载已取消" }
        assertFalse("发现新版本 v2.0" in ComposeTree.texts(activity))
    }

    /** ACTION_VIEW intents started so far (the permission wizard's requests are started too). */
    private fun startedViews(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    /** With the automatic check off, a manual check in settings finds v2.0 and shows its dialog. */
    private fun manualCheckFindsV2(): android.app.Activity {
        UiPrefs.setAutoCheckUpdates(app, false)
        serve(2)
        val activity = ComposeTree.launch()
        ComposeTree.click(activity, "设置")
        ComposeTree.click(activity, "检测更新")
        ComposeTree.waitUntil { "发现新版本 v2.0" in ComposeTree.texts(activity) }
        return activity
    }

    /** Confirms the update and returns the id of the download it enqueued. (The shadow keeps earlier tests' requests.) */
    private fun confirmUpdate(activity: android.app.Activity): Long {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Counts requests before confirming, so waitUntil detects the newly enqueued one.
        val before = dm.requestCount
        ComposeTree.click(activity, "确认更新")
        ComposeTree.waitUntil { dm.requestCount > before }
        // Takes the highest id in 0..100 that has a request, the one just enqueued.
        return (0L..100L).last { dm.getRequest(it) != null }
    }

    /**
     * Confirms the update, then does the system download manager's part: fetches the new request's url
     * into its destination, reporting progress.
     */
    private fun confirmAndPlayDownloadManager(activity: android.app.Activity): File {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(confirmUpdate(activity)))
        // Fetches the APK from the local server, as the download manager would.
        val bytes = URL(request.uri.toString()).readBytes()
        val dest = File(request.destination.path!!)
        dest.parentFile!!.mkdirs()
        dest.writeBytes(bytes)
        request.totalSize = bytes.size.toLong()
        // Half the bytes are reported while running, which the dialog shows as 下载中 50%.
        request.bytesSoFar = bytes.size / 2L
        request.status = DownloadManager.STATUS_RUNNING
        ComposeTree.waitUntil { "下载中 50%" in ComposeTree.texts(activity) }
        request.bytesSoFar = bytes.size.toLong()
        // Success is set only after the file is in place, so the app finds the full download when
        // it checks.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        return dest
    }
}
