/*
 * Calls EventsRepository, StorageManager and ReportGenerator directly to check four storage rules.
 * They are: quota deletion order with a protection window, setting aside an events file that fails
 * to load, age-based cleanup of retained segments that spares in-flight files, and which events a
 * report includes. The event helper writes a real clip file, so deletions can be seen on disk.
 */
package com.torbevel.app.core

import com.torbevel.app.TestMedia
import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.core.storage.StorageManager
import com.torbevel.app.report.ReportGenerator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Quota order and protection, an unreadable events file kept aside, retention cutoff with in-flight files, and the report's overlap rule. */
@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    /**
     * These getters re-fetch on every use, so each test gets the instances created after setUp's
     * reset.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val storage get() = StorageManager.get(app)
    /**
     * Captured once per test instance. All ages and report ranges are offsets from this value.
     */
    private val now = System.currentTimeMillis()

    @Before fun setUp() = TestMedia.resetSingletons()

    /**
     * Writes a clip of the given size under eventsRawDir and returns an event pointing at it. The
     * event spans start to start + 10 000 ms, which the report test relies on.
     */
    private fun event(id: String, createdAt: Long, bytes: Int, start: Long = createdAt, pending: Boolean = false): NoiseEvent {
        val clip = File(storage.eventsRawDir, "$id.mp4").apply { writeBytes(ByteArray(bytes)) }
        return NoiseEvent(id, "SEG", start, start + 10_000, 70.0, 60.0, clip.path, "", null, "h", "", createdAtMs = createdAt, pending = pending)
    }

    @Test
    fun quota_deletesOldestFirst_sparesTheProtectionWindow_andStopsUnderQuota() = runBlocking {
        // The quota is 3 KiB against three 2048-byte clips (6 KiB). A at 10 h goes first, leaving
        // 4096, still over, so B at 5 h goes next. That leaves 2048, under the quota. C at 1 min
        // sits inside the 1 h window.
        SettingsRepository.get(app).update { it.copy(storageQuotaGb = 3.0 / 1024 / 1024, protectHours = 1) } // 3 KiB
        val repo = EventsRepository.get(app)
        val oldest = event("A", now - 10 * 3600_000, 2048)
        val older = event("B", now - 5 * 3600_000, 2048)
        val recent = event("C", now - 60_000, 2048)
        listOf(oldest, older, recent).forEach { repo.add(it) }

        repo.enforceQuota()

        assertEquals(listOf("C"), repo.current.map { it.id })
        assertFalse(File(oldest.rawClipPath).exists())
        assertFalse(File(older.rawClipPath).exists())
        assertTrue(File(recent.rawClipPath).exists())
    }

    @Test
    fun unreadableEventsFile_isKeptAside_beforeTheNextChangeSavesTheList() = runBlocking {
        // A list whose only entry carries just an id. It is written before the repository is first
        // fetched, so loading it fails.
        val unreadable = """[{"id":"EVT_1"}]"""
        storage.eventsJsonFile.writeText(unreadable)
        val repo = EventsRepository.get(app)
        repo.add(event("B", now, 10))
        // The first save after the failed load keeps the original text in a file named
        // events.json.bad*, and the list holds only the new event.
        assertEquals(unreadable, storage.eventsDir.listFiles()!!.single { it.name.startsWith("events.json.bad") }.readText())
        assertEquals(listOf("B"), repo.current.map { it.id })
    }

    @Test
    fun retention_deletesExpiredSegments_butSparesInFlightOnes() {
        // Expired: 3 h old against the 2 h cutoff used below.
        val expired = File(storage.retainedDir, "SEG_1.mp4").apply { writeText("x"); setLastModified(now - 3 * 3600_000) }
        val inFlight = File(storage.retainedDir, "SEG_2.mp4").apply { writeText("x"); setLastModified(now - 3 * 3600_000) }
        // 1 h old, inside the 2 h cutoff, so it stays.
        val fresh = File(storage.retainedDir, "SEG_3.mp4").apply { writeText("x"); setLastModified(now - 3600_000) }
        // Marked in flight, this file survives the same cleanup even though it is as old as the
        // expired one.
        storage.markInFlight(inFlight)
        storage.cleanRetained(2.0)
        assertFalse(expired.exists())
        assertTrue(inFlight.exists())
        assertTrue(fresh.exists())
        storage.unmarkInFlight(inFlight)
        // Once unmarked, a 0-hour cutoff removes every retained file that is left.
        storage.cleanRetained(0.0)
        assertFalse(inFlight.exists() || fresh.exists())
    }

    @Test
    fun report_keepsNonPendingEventsOverlappingTheRange() = runBlocking {
        val repo = EventsRepository.get(app)
        // The range is the last hour, and each event covers start to start + 10 s.
        val from = now - 3600_000
        repo.add(event("inside", now, 10, start = from + 1000))
        // Spans from − 5000 to from + 5000, so it crosses the range start and counts.
        repo.add(event("overlapsStart", now, 10, start = from - 5000))
        // Spans from − 10 000 to exactly from. Only touching the start is not an overlap.
        repo.add(event("endsAtStart", now, 10, start = from - 10_000))
        // Inside the range but pending, so it is left out. The count of 2 is inside plus
        // overlapsStart.
        repo.add(event("pending", now, 10, start = from + 2000, pending = true))
        val result = ReportGenerator.get(app).generate(from, now)
        assertEquals(2, result.eventCount)
        val json = File(result.reportDir, "report.json").readText()
        assertTrue(json.contains("inside") && json.contains("overlapsStart"))
        assertFalse(json.contains("endsAtStart") || json.contains("\"pending\""))
    }
}
