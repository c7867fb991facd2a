/*
 * Covers three screens reached from the launched home screen. The settings test checks that
 * validation stops at the first failing field and saves nothing until all fields pass, while
 * switches and option bars write SettingsRepository at once. The raw segments test lists retained
 * SEG files newest first and plays, shares and deletes them. The report test picks a custom range,
 * generates the report folder and ZIP, shares the ZIP and exports the page as a JPEG drawn by
 * StandInWebViewRenderer.
 */
package com.torbevel.app.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.torbevel.app.ComposeTree
import com.torbevel.app.TestMedia
import com.torbevel.app.core.events.EventJsonCodec
import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.core.storage.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.TimeZone
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class ScreensJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val storage get() = StorageManager.get(app)
    /**
     * A getter, so each read, including those polled by waitUntil, sees the repository's current
     * settings.
     */
    private val settings get() = SettingsRepository.get(app).current

    @Before fun setUp() = TestMedia.resetSingletons()
    /**
     * setDefault(null) drops the zone set by the report test, so later tests use the system
     * default zone.
     */
    @After fun restoreZone() = TimeZone.setDefault(null)

    @Test
    fun settings_validateInOrder_saveOnlyWhenAllPass_switchesAndBarsApplyAtOnce() {
        val activity = ComposeTree.launch()
        ComposeTree.click(activity, "设置")
        ComposeTree.waitUntil { "存储状态" in ComposeTree.texts(activity) }

        // 101 is outside 10~100, and the empty offset would fail too. Only the threshold message
        // is expected because fields are checked in order.
        ComposeTree.typeInto(activity, "触发阈值（估算dB）", "101")
        ComposeTree.typeInto(activity, "校准偏移dB", "")
        ComposeTree.click(activity, "保存参数")
        ComposeTree.waitUntil { "触发阈值需在 10~100 之间" in ComposeTree.texts(activity) }
        // Nothing is saved while any field fails, so the threshold stays at 45.
        assertEquals(45, settings.dbThreshold)

        ComposeTree.typeInto(activity, "触发阈值（估算dB）", "60")
        ComposeTree.click(activity, "保存参数")
        ComposeTree.waitUntil { "校准偏移dB需为整数" in ComposeTree.texts(activity) }
        assertEquals(45, settings.dbThreshold)

        ComposeTree.typeInto(activity, "校准偏移dB", "90")
        ComposeTree.click(activity, "保存参数")
        ComposeTree.waitUntil { "已保存；分段参数自下一段录像起生效" in ComposeTree.texts(activity) }
        assertEquals(60, settings.dbThreshold)
        assertEquals(90, settings.dbOffset)

        // Each switch or option click is persisted on its own, without 保存参数.
        ComposeTree.click(activity, "测试模式")
        ComposeTree.waitUntil { settings.testMode }
        ComposeTree.click(activity, "开机自动恢复录像")
        ComposeTree.waitUntil { !settings.autoStartOnBoot }
        ComposeTree.click(activity, "标准")
        ComposeTree.waitUntil { !settings.audioHiFi }
        ComposeTree.click(activity, "480p（省空间）")
        ComposeTree.waitUntil { settings.videoSd }
        // calibration opens only while idle
        ComposeTree.click(activity, "取景校准")
        assertTrue("将手机固定，镜头对准卧室楼顶墙面/天花板" in ComposeTree.texts(activity))
        // and it leaves as soon as recording starts
        com.torbevel.app.core.record.RecordingService.start(app)
        ComposeTree.waitUntil { "下次调解，让证据替你说话" in ComposeTree.texts(activity) }
    }

    @Test
    fun rawSegments_newestFirst_playShareDelete_andAdjustOpensSettings() {
        // The segment names carry epoch milliseconds ten minutes apart. Their sizes, 2048 and 4096
        // bytes, sum to 6144, shown as 6.0 KB.
        val old = File(storage.retainedDir, "SEG_1700000000000.mp4").apply { writeBytes(ByteArray(2048)) }
        val new = File(storage.retainedDir, "SEG_1700000600000.mp4").apply { writeBytes(ByteArray(4096)) }
        val activity = ComposeTree.launch()
        ComposeTree.click(activity, "原始录像")
        ComposeTree.waitUntil { "共 2 段 · 6.0 KB（新→旧）" in ComposeTree.texts(activity) }
        val texts = ComposeTree.texts(activity)
        // The newer segment's time appears earlier in the text list.
        assertTrue(texts.indexOf(Fmt.dateTime(1700000600000)) < texts.indexOf(Fmt.dateTime(1700000000000)))
        assertTrue("大小 4.0 KB" in texts)

        // The first 播放 belongs to the newest segment, as the expected uri names the 4096-byte
        // file.
        ComposeTree.click(activity, "播放")
        // Skips any activity started before the player; if none is ACTION_VIEW, the sequence ends
        // at null and first throws.
        val view = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.torbevel.app.fileprovider/torbevel/retained/${new.name}", view.data.toString())
        ComposeTree.click(activity, "分享")
        val send = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)

        ComposeTree.click(activity, "删除")
        assertTrue(new.exists())
        ComposeTree.click(activity, "确认删除")
        // After deletion only the 2048-byte segment remains, shown as 2.0 KB.
        ComposeTree.waitUntil { !new.exists() && "共 1 段 · 2.0 KB（新→旧）" in ComposeTree.texts(activity) }
        assertTrue(old.exists())

        // Leads to the settings screen, recognised by its 保存参数 button.
        ComposeTree.click(activity, "调整保留策略")
        assertTrue("保存参数" in ComposeTree.texts(activity))
    }

    @Test
    @Config(shadows = [StandInWebViewRenderer::class])
    fun report_customRangeRule_generateFilesZip_andShare() {
        // ahead of UTC, where local midnight (the default start) falls on the previous UTC day
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        // EVT_1 (an hour old, with a clip) and pending PEND_2 fall within the last 24 hours; EVT_3
        // is 30 hours old.
        val now = System.currentTimeMillis()
        val clip = File(storage.eventsRawDir, "EVT_1.mp4").apply { writeText("clip") }
        val events = listOf(
            NoiseEvent("EVT_1", "SEG_1", now - 3600_000, now - 3590_000, 75.0, 66.0, clip.path, "", null, "h", "", createdAtMs = now),
            NoiseEvent("PEND_2", "", now - 1800_000, now - 1790_000, 70.0, 60.0, "", "", null, "", "", createdAtMs = now, pending = true),
            NoiseEvent("EVT_3", "SEG_3", now - 30 * 3600_000L, now - 30 * 3600_000L + 5000, 72.0, 61.0, "", "", null, "h", "", createdAtMs = now),
        )
        storage.eventsJsonFile.writeText(EventJsonCodec.serialize(events))
        // Reset after the write, so the launched app starts from the file just written.
        TestMedia.resetSingletons()
        val activity = ComposeTree.launch()
        ComposeTree.click(activity, "生成报告")

        // Opens the end picker, steps from date to time and confirms the preselected values.
        ComposeTree.click(activity, "自定义")
        ComposeTree.click(activity, "结束时间")
        ComposeTree.click(activity, "下一步")
        ComposeTree.click(activity, "确定")
        // the end picked today at this minute may not be after a start of today 00:00 only when it is 00:00
        assertFalse("结束时间需晚于开始时间" in ComposeTree.texts(activity) && (now + 8 * 3600_000) % 86_400_000 > 120_000)
        ComposeTree.click(activity, "开始时间")
        ComposeTree.click(activity, "下一步")
        ComposeTree.click(activity, "确定")
        // the date picker opens on the start's own local day, today
        fun day(label: String) = ComposeTree.texts(activity).first { it.startsWith("$label：") }.substring(5, 15)
        assertEquals(day("结束时间"), day("开始时间"))

        // Only EVT_1 is counted, because PEND_2 is pending and EVT_3 lies outside the 24 hours;
        // hence 含 1 起事件.
        ComposeTree.click(activity, "最近24小时")
        assertTrue("时间段：" in ComposeTree.texts(activity).first { it.startsWith("时间段") }.take(4) &&
            ComposeTree.texts(activity).any { it.endsWith("（含 1 起事件）") })
        ComposeTree.click(activity, "生成报告")
        ComposeTree.waitUntil { ComposeTree.texts(activity).any { it.startsWith("已生成 RPT_") } }
        // Exactly one report folder is expected, with a ZIP of the same name beside it.
        val reportDir = storage.reportsDir.listFiles()!!.single { it.isDirectory }
        assertTrue(File(reportDir, "report.html").isFile)
        assertTrue(File(reportDir, "report.json").readText().contains("EVT_1"))
        // The pending event is left out of the report data.
        assertFalse(File(reportDir, "report.json").readText().contains("PEND_2"))
        val zip = File(storage.reportsDir, "${reportDir.name}.zip")
        assertTrue(ZipFile(zip).entries().toList().any { it.name.endsWith("report.html") })

        ComposeTree.click(activity, "分享ZIP")
        val send = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", send.type)
        assertEquals("com.torbevel.app.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        val jpeg = ByteArrayOutputStream()
        // Catches the JPEG the app writes to the first MediaStore image uri.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg)
        ComposeTree.click(activity, "导出图片到相册")
        ComposeTree.waitUntil { ShadowToast.getTextOfLatestToast() == "已保存到相册『噪声取证』文件夹" }
        val image = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        val metrics = app.resources.displayMetrics
        assertEquals(metrics.widthPixels, image.width)
        // The image is the page at screen width and CONTENT_HEIGHT CSS pixels scaled by density;
        // for example, 900 at density 2.625 gives 2362 after truncation.
        assertEquals((StandInWebViewRenderer.CONTENT_HEIGHT * metrics.density).toInt(), image.height)
        // OR-ing 0x0F0F0F sets the low four bits of each colour channel, so any opaque pixel with
        // channels of 0xF0 or above matches white. For example, 0xFFF2F4F0 or 0x0F0F0F gives
        // 0xFFFFFFFF.
        assertEquals(Color.WHITE, image.getPixel(image.width / 2, image.height - 1) or 0x0F0F0F)
    }
}
