/*
 * Runs RecordingService.processSegment directly on media files registered through TestMedia, then
 * checks what it leaves in EventsRepository and in StorageManager's directories. Each test resets
 * the singletons and registers codecs before it builds one service, and it fetches the storage and
 * events instances that the service shares. The loud-segment fixture registers three things: the
 * segment, a thumbnail frame at 4 s, and the raw clip file under the name the pipeline writes. The
 * tests cover event registration and pending replacement, quota enforcement, quiet and audio-less
 * segments, muxing of a separate audio file, and the catch-up work done when a service is created.
 */
package com.torbevel.app.core

import android.graphics.Bitmap
import android.graphics.Color
import com.torbevel.app.ComposeTree
import com.torbevel.app.TestMedia
import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.record.HiFiAudioTrack
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.core.storage.StorageManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.security.MessageDigest

/** The segment pipeline end to end: RecordingService.processSegment on real media through the media shadows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SegmentPipelineTest {
    /**
     * Fixed segment start. Expected ids and times are this value plus an offset: a clip starting
     * at 2000 ms gives id EVT_${epoch}_2000 and start epoch + 2000.
     */
    private val epoch = 1_700_000_000_000L
    private lateinit var service: RecordingService
    private lateinit var storage: StorageManager
    private lateinit var events: EventsRepository

    @Before
    fun setUp() {
        // Reset and codec registration come before the service is built and before the storage and
        // events instances are fetched, so all of them see this test's setup.
        TestMedia.resetSingletons()
        TestMedia.registerCodecs()
        service = Robolectric.buildService(RecordingService::class.java).create().get()
        storage = StorageManager.get(RuntimeEnvironment.getApplication())
        events = EventsRepository.get(RuntimeEnvironment.getApplication())
    }

    /**
     * Hex SHA-256 of the whole file, two lowercase digits per byte. It is compared with the hashes
     * the pipeline stores on each event.
     */
    private fun sha(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * A 1 s pending marker starting at startMs, with empty paths and hashes. Its id PEND_<start>
     * lets the tests check which markers survive.
     */
    private fun pending(startMs: Long) = NoiseEvent(
        id = "PEND_$startMs", segmentId = "", startTimeEpochMs = startMs, endTimeEpochMs = startMs + 1000,
        peakDb = 70.0, avgDb = 65.0, rawClipPath = "", markedClipPath = "", thumbnailPath = null,
        rawSha256 = "", markedSha256 = "", createdAtMs = startMs, pending = true,
    )

    /** Loud 4.0–6.0 s in a 10 s segment: core 4000–5800, clip 2000–7800 with the default 2 s rolls. */
    private fun loudSegment(dir: File): File {
        val seg = File(dir, "SEG_$epoch.mp4")
        // 10 000 ms of audio, loud only over 4000 until 6000, which means from 4.0 s up to but not
        // including 6.0 s.
        TestMedia.register(seg, video = 100, audio = TestMedia.pcm(10_000, listOf(4000 until 6000)))
        // Adds a frame at 4 000 000 µs, which is 4 s, the core's start. A thumbnail taken at that
        // time returns a gray 64×48 bitmap.
        ShadowMediaMetadataRetriever.addFrame(seg.path, 4_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
        // Registers the clip under the name the pipeline writes: start offset 2000, length 5800 ms
        // (7800 − 2000), silent audio.
        TestMedia.register(File(storage.eventsRawDir, "EVT_${epoch}_2000.mp4"), video = 58, audio = TestMedia.pcm(5800, emptyList()))
        return seg
    }

    @Test
    fun loudSegment_registersClipThumbnailAndMarkedClip_replacesPending_andRetainsSegment() = runBlocking {
        // The marker at 4.5 s lies inside the 2000–7800 clip and must be replaced. The marker at
        // 60 s lies past the 10 s segment and must stay.
        events.add(pending(epoch + 4500))
        events.add(pending(epoch + 60_000))
        val seg = loudSegment(storage.rawDir)

        service.processSegment(seg, alreadyRetained = false)

        // Pending markers are filtered out, so exactly one real event comes from the single loud
        // stretch.
        val registered = events.current.filterNot { it.pending }
        assertEquals(1, registered.size)
        val ev = registered.single()
        assertEquals("EVT_${epoch}_2000", ev.id)
        assertEquals(epoch + 2000, ev.startTimeEpochMs)
        assertEquals(epoch + 7800, ev.endTimeEpochMs)
        assertTrue(ev.peakDb > 65)
        assertEquals(sha(File(ev.rawClipPath)), ev.rawSha256)
        assertTrue(File(ev.thumbnailPath!!).length() > 0)
        assertTrue(File(ev.markedClipPath).length() > 0)
        assertEquals(sha(File(ev.markedClipPath)), ev.markedSha256)
        // the pending marker inside the segment is gone, the one after it stays
        assertEquals(listOf("PEND_${epoch + 60_000}"), events.current.filter { it.pending }.map { it.id })
        // A segment that produced an event is moved into retainedDir under the same name, not
        // deleted.
        assertFalse(seg.exists())
        assertTrue(File(storage.retainedDir, seg.name).exists())
        // the stored file is what the repository holds
        assertTrue(storage.eventsJsonFile.readText().contains(ev.markedSha256))
    }

    @Test
    fun loudSegment_enforcesTheQuota_removingOldEventsOutsideProtection() = runBlocking {
        // The quota is 16.0/1024/1024 GB, which is 16 KiB. The old event's two 12 000-byte files
        // hold 24 000 bytes, over the quota, and at 10 h old the event is outside the 1 h
        // protection window.
        com.torbevel.app.core.settings.SettingsRepository.get(RuntimeEnvironment.getApplication())
            .update { it.copy(storageQuotaGb = 16.0 / 1024 / 1024, protectHours = 1) } // 16 KiB
        val raw = File(storage.eventsRawDir, "EVT_OLD.mp4").apply { writeBytes(ByteArray(12_000)) }
        val marked = File(storage.eventsMarkedDir, "EVT_OLD.mp4").apply { writeBytes(ByteArray(12_000)) }
        val old = System.currentTimeMillis() - 10 * 3600_000
        events.add(pending(old).copy(id = "EVT_OLD", pending = false, rawClipPath = raw.path, markedClipPath = marked.path, markedSha256 = "m"))

        service.processSegment(loudSegment(storage.rawDir), alreadyRetained = false)

        // Only the new event remains, and both files of the old event are gone from disk.
        assertEquals(listOf("EVT_${epoch}_2000"), events.current.map { it.id })
        assertFalse(raw.exists())
        assertFalse(marked.exists())
    }

    @Test
    fun quietSegment_registersNothing_andIsDeletedWithoutRetention() = runBlocking {
        // With retention at 0 hours, a segment without events is expected to be deleted rather
        // than moved to retainedDir.
        com.torbevel.app.core.settings.SettingsRepository.get(RuntimeEnvironment.getApplication()).update { it.copy(rawRetainHours = 0.0) }
        val seg = File(storage.rawDir, "SEG_$epoch.mp4")
        TestMedia.register(seg, video = 100, audio = TestMedia.pcm(10_000, emptyList()))

        service.processSegment(seg, alreadyRetained = false)

        assertTrue(events.current.isEmpty())
        assertFalse(seg.exists())
        assertFalse(File(storage.retainedDir, seg.name).exists())
    }

    @Test
    fun segmentWithoutAudioTrack_isDeleted() = runBlocking {
        val seg = File(storage.rawDir, "SEG_$epoch.mp4")
        // audio = null registers the file with no audio track at all.
        TestMedia.register(seg, video = 100, audio = null)

        service.processSegment(seg, alreadyRetained = false)

        assertFalse(seg.exists())
        assertTrue(events.current.isEmpty())
    }

    @Test
    fun hiFiSegment_isMuxedWithItsAudioFirst() = runBlocking {
        val seg = loudSegment(storage.rawDir)
        // The audio file and the meta file are keyed by the same rawDir and epoch as the segment.
        // The meta text gives zero delay, 16 kHz, mono.
        val aud = HiFiAudioTrack.audioFileFor(storage.rawDir, epoch)
        TestMedia.register(aud, video = null, audio = TestMedia.pcm(10_000, listOf(4000 until 6000)))
        HiFiAudioTrack.metaFileFor(storage.rawDir, epoch).writeText("delayMs=0\nsampleRate=16000\nchannels=1\n")

        service.processSegment(seg, alreadyRetained = false)

        // the mux consumed the intermediates; the muxed segment went through analysis
        assertFalse(aud.exists())
        assertFalse(HiFiAudioTrack.metaFileFor(storage.rawDir, epoch).exists())
        // The separate audio has the same loud 4–6 s stretch, so the muxed segment yields one
        // event.
        assertEquals(1, events.current.size)
        assertTrue(File(storage.retainedDir, seg.name).exists())
    }

    @Test
    fun atServiceStart_orphanSegmentsAreProcessed_andEventsWithoutMarkedClipRepaired() = runBlocking {
        val seg = loudSegment(storage.rawDir)
        // An existing event whose marked clip path and hash are still empty, which start-up repair
        // must fill in.
        val clip = File(storage.eventsRawDir, "EVT_1_0.mp4")
        TestMedia.register(clip, video = 50, audio = TestMedia.pcm(5000, listOf(1000 until 3000)))
        events.add(pending(epoch).copy(id = "EVT_1_0", pending = false, rawClipPath = clip.path, rawSha256 = sha(clip)))

        // Creating a new service instance starts the orphan processing and the repair. Both finish
        // later, hence the wait below.
        Robolectric.buildService(RecordingService::class.java).create()

        // Waits until the orphan segment has added its event and both events carry a marked hash.
        ComposeTree.waitUntil { events.current.size == 2 && events.current.none { it.markedSha256.isEmpty() } }
        assertEquals(setOf("EVT_1_0", "EVT_${epoch}_2000"), events.current.map { it.id }.toSet())
        events.current.forEach { assertEquals(sha(File(it.markedClipPath)), it.markedSha256) }
        assertTrue(File(storage.retainedDir, seg.name).exists())
    }
}
