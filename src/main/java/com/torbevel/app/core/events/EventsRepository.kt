package com.torbevel.app.core.events

import android.content.Context
import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.storage.StorageManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Single source of truth for [NoiseEvent]s.
 *
 * Storage is `events.json` (see [EventJsonCodec]); every mutation rewrites it while holding [mutex].
 * Quota enforcement deletes files *before* dropping the event from memory.
 */
class EventsRepository private constructor(context: Context, private val storage: StorageManager) {

    /**
     * A missing, unreadable or unparseable file starts the repository with an empty list instead
     * of failing construction. An unreadable file is first renamed to events.json.bad-<time>, so
     * the next save does not overwrite it.
     */
    private val _events = MutableStateFlow(
        runCatching {
            if (storage.eventsJsonFile.exists()) {
                EventJsonCodec.parse(storage.eventsJsonFile.readText())
            } else {
                emptyList()
            }
        }.getOrElse {
            storage.eventsJsonFile.renameTo(File(storage.eventsJsonFile.parentFile, "events.json.bad-${System.currentTimeMillis()}"))
            emptyList()
        },
    )
    val events: Flow<List<NoiseEvent>> = _events.asStateFlow()

    val current: List<NoiseEvent>
        get() = _events.value

    private val mutex = Mutex()

    /** Add or replace by id, keeping the list sorted by start time. */
    suspend fun add(event: NoiseEvent) {
        mutate { list -> (list.filterNot { it.id == event.id } + event).sortedBy { it.startTimeEpochMs } }
    }

    /** Update the note for one event. */
    suspend fun updateNote(id: String, note: String) {
        mutate { list -> list.map { if (it.id == id) it.copy(note = note) else it } }
    }

    /** Update the tag for one event. */
    suspend fun updateTag(id: String, tag: String) {
        mutate { list -> list.map { if (it.id == id) it.copy(tag = tag.trim()) else it } }
    }

    /** Drop pending markers overlapping [startMs, endMs). */
    suspend fun removePendingInRange(startMs: Long, endMs: Long) {
        // Overlap is half-open: a marker spanning 100–200 survives removal of [200, 300).
        mutate { list ->
            list.filterNot { it.pending && it.startTimeEpochMs < endMs && it.endTimeEpochMs > startMs }
        }
    }

    /** Delete the event, its files, and re-enforce quota. */
    suspend fun delete(id: String) {
        var removed: NoiseEvent? = null
        mutate { list ->
            removed = list.find { it.id == id }
            list.filterNot { it.id == id }
        }
        // Files are deleted only after the shortened list is saved, using the event captured under
        // the lock.
        removed?.let { deleteFilesOf(it) }
        enforceQuota()
    }

    /** Enforce the storage quota over non-pending events, deleting the files of evicted ones. */
    suspend fun enforceQuota() {
        storage.enforceQuota(
            _events.value.filterNot { it.pending },
        ) { event ->
            deleteFilesOf(event)
            mutate { list -> list.filterNot { it.id == event.id } }
        }
    }

    private suspend fun mutate(transform: (List<NoiseEvent>) -> List<NoiseEvent>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val next = transform(_events.value)
            val json = EventJsonCodec.serialize(next)
            val temp = File(storage.eventsJsonFile.parentFile, "events.json.tmp")
            temp.writeText(json)
            // A failed rename falls back to writing the file in place, so the data still lands,
            // just not atomically; the temp file is removed first.
            if (!temp.renameTo(storage.eventsJsonFile)) {
                temp.delete()
                storage.eventsJsonFile.writeText(json)
            }
            // The flow is updated only after the write succeeds, so if the write throws, memory
            // keeps matching the saved file.
            _events.value = next
        }
    }

    private fun deleteFilesOf(event: NoiseEvent) {
        listOfNotNull(
            event.rawClipPath.takeIf { it.isNotEmpty() },
            event.markedClipPath.takeIf { it.isNotEmpty() },
            event.thumbnailPath,
        ).forEach { path ->
            runCatching { File(path).takeIf { it.isFile }?.delete() }
        }
    }

    companion object {
        @Volatile private var instance: EventsRepository? = null

        fun get(context: Context): EventsRepository =
            instance ?: synchronized(this) {
                // The second null check stops two threads that raced past the first from each
                // building an instance.
                instance ?: EventsRepository(context, StorageManager.get(context)).also { instance = it }
            }
    }
}
