/*
 * Seeds an events file with two finished events that have clip files and one pending event without
 * any. It then drives the events job through the Compose UI: period and tag filters, play and
 * share intents, note, evidence card export, retagging and deletion. Results are checked against
 * the stored JSON, re-read from disk each time, and against the clip files, polling wherever the
 * app writes asynchronously.
 */
package com.torbevel.app.ui

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.torbevel.app.ComposeTree
import com.torbevel.app.TestMedia
import com.torbevel.app.core.events.EventJsonCodec
import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.storage.StorageManager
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
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class EventsScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()

    /**
     * Writes placeholder raw and marked clip files unless files is false, in which case both paths
     * become empty strings; every event lasts 3 s.
     */
    private fun event(id: String, start: Long, tag: String = "", pending: Boolean = false, files: Boolean = true): NoiseEvent {
        val storage = StorageManager.get(app)
        val raw = File(storage.eventsRawDir, "$id.mp4").takeIf { files }?.apply { writeText("raw") }
        val marked = File(storage.eventsMarkedDir, "${id}_marked.mp4").takeIf { files }?.apply { writeText("marked") }
        return NoiseEvent(
            id = id, segmentId = "SEG_$start", startTimeEpochMs = start, endTimeEpochMs = start + 3000,
            peakDb = 72.5, avgDb = 61.0, rawClipPath = raw?.path.orEmpty(), markedClipPath = marked?.path.orEmpty(),
            thumbnailPath = null, rawSha256 = "a", markedSha256 = "b", tag = tag, createdAtMs = start, pending = pending,
        )
    }

    private lateinit var a: NoiseEvent
    private lateinit var b: NoiseEvent
    private lateinit var c: NoiseEvent

    @Before
    fun seed() {
        TestMedia.resetSingletons()
        // EVT_A is a minute old and tagged, and EVT_B is 30 hours old, so it falls outside the
        // last-24-hours period. PEND_C is pending and has no clips.
        a = event("EVT_A", now - 60_000, tag = "脚步声")
        b = event("EVT_B", now - 30 * 3600_000L)
        c = event("PEND_C", now - 10_000, pending = true, files = false)
        StorageManager.get(app).eventsJsonFile.writeText(EventJsonCodec.serialize(listOf(a, b, c)))
        // Reset again after seeding, so the activity launched in the test does not reuse instances
        // created here.
        TestMedia.resetSingletons()
    }

    private fun stored() = EventJsonCodec.parse(StorageManager.get(app).eventsJsonFile.readText())

    @Test
    fun eventsJob_listFilterPlayShareNoteTagExportDelete_andMarkSeen() {
        val activity = ComposeTree.launch()
        // The home summary shows three events, two of them counted as new.
        assertTrue("3 起 · 新 2" in ComposeTree.texts(activity))
        ComposeTree.click(activity, "已侦测到噪声事件")
        // Matches events by their formatted start time among the shown texts and keeps the a, b, c
        // order, so it checks which events are listed, not their display order.
        fun shown() = listOf(a, b, c).filter { Fmt.dateTime(it.startTimeEpochMs) in ComposeTree.texts(activity) }.map { it.id }

        assertEquals(listOf("EVT_A", "EVT_B", "PEND_C"), shown())
        assertTrue("识别中 · 片段处理后可播放" in ComposeTree.texts(activity))
        ComposeTree.click(activity, "最近24小时")
        assertEquals(listOf("EVT_A", "PEND_C"), shown())
        ComposeTree.click(activity, "全部")
        // Back to 全部 first, so the untagged result below includes the 30-hour-old EVT_B.
        ComposeTree.click(activity, "未标注")
        assertEquals(listOf("EVT_B", "PEND_C"), shown())
        // With the 脚步声 chip only EVT_A remains, so the play, share, note and tag clicks below act
        // on it.
        ComposeTree.click(activity, "脚步声")
        assertEquals(listOf("EVT_A"), shown())

        val shadow = shadowOf(activity)
        ComposeTree.click(activity, "播放")
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Plays the marked clip, not the raw one, through the app's FileProvider uri.
        assertEquals("content://com.torbevel.app.fileprovider/torbevel/events/marked/EVT_A_marked.mp4", view.data.toString())
        ComposeTree.click(activity, "分享")
        val send = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.torbevel.app.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        ComposeTree.click(activity, "备注")
        ComposeTree.typeInto(activity, "备注", "楼上拖椅子")
        ComposeTree.click(activity, "保存")
        // The note is saved asynchronously, so the stored file is polled until it holds the text.
        ComposeTree.waitUntil { stored().first { it.id == "EVT_A" }.note == "楼上拖椅子" }

        val resolver = shadowOf(app.contentResolver)
        val jpeg = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg)
        ComposeTree.click(activity, "证据卡")
        ComposeTree.waitUntil { jpeg.size() > 0 && "证据卡" in ComposeTree.texts(activity) }
        assertEquals(0xFF.toByte(), jpeg.toByteArray()[0])
        assertEquals(0xD8.toByte(), jpeg.toByteArray()[1])

        ComposeTree.click(activity, "标注")
        ComposeTree.click(activity, "敲击撞击")
        ComposeTree.click(activity, "保存")
        ComposeTree.waitUntil { stored().first { it.id == "EVT_A" }.tag == "敲击撞击" }

        // After retagging, the 脚步声 filter no longer matches EVT_A; selecting the 敲击撞击 chip lists
        // it again for deletion.
        ComposeTree.click(activity, "敲击撞击")
        ComposeTree.click(activity, "删除")
        // The first 删除 only asks for confirmation; nothing is removed yet.
        assertTrue(stored().any { it.id == "EVT_A" })
        ComposeTree.click(activity, "确认删除")
        ComposeTree.waitUntil { stored().none { it.id == "EVT_A" } }
        assertFalse(File(a.rawClipPath).exists())
        assertFalse(File(a.markedClipPath).exists())

        activity.onBackPressedDispatcher.onBackPressed()
        ComposeTree.idle()
        // Back on the home screen the summary is exactly 2 起: one event is gone and no new count
        // remains after the list was viewed.
        assertTrue("2 起" in ComposeTree.texts(activity))
    }
}
