/*
 * Exercises filterEvents, which takes events, a period, a tag filter and a now instant and returns
 * the matching events newest first. It also exercises TagChipToggle, which rewrites a Compose
 * state holding the selected TagFilter.
 */
package com.torbevel.app.ui

import androidx.compose.runtime.mutableStateOf
import com.torbevel.app.core.model.NoiseEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Period bounds, the untagged filter and the tag-chip toggles behind the events list. */
@RunWith(RobolectricTestRunner::class)
class EventFilterRulesTest {
    private fun ev(id: String, start: Long, end: Long = start + 1000, tag: String = "") = NoiseEvent(
        id, "", start, end, 70.0, 60.0, "", "", null, "", "", tag = tag, createdAtMs = start,
    )

    @Test
    fun periodBounds_includeEventsStillRunningAtTheBound_newestFirst() {
        // Noon today, so the 24-hour bound is yesterday noon and yesterday's 23:00 event falls
        // inside it.
        val now = startOfToday() + 12 * 3600_000L
        val dayAgo = now - 24 * 3600_000L
        // An event ending exactly at the bound is kept while one ending 1 ms earlier is dropped,
        // although both start before the bound.
        val events = listOf(
            ev("ends-at-bound", dayAgo - 1000, end = dayAgo),
            ev("ended-before", dayAgo - 2000, end = dayAgo - 1),
            ev("yesterday", startOfToday() - 3600_000L),
            ev("today", startOfToday() + 60_000),
        )
        assertEquals(listOf("today", "yesterday", "ends-at-bound"), filterEvents(events, EventFilter.LAST_24H, TagFilter.All, now).map { it.id })
        // TODAY drops yesterday's 23:00 event and both events near the 24-hour bound.
        assertEquals(listOf("today"), filterEvents(events, EventFilter.TODAY, TagFilter.All, now).map { it.id })
        assertEquals(4, filterEvents(events, EventFilter.ALL, TagFilter.All, now).size)
    }

    @Test
    fun untaggedMeansBlank_tagChipsToggleBackToAll() {
        val events = listOf(ev("blank", 1, tag = " "), ev("none", 2), ev("foot", 3, tag = "脚步声"))
        // A whitespace-only tag counts as untagged, and "none" (start 2) precedes "blank" (start
        // 1) because the newest start comes first.
        assertEquals(listOf("none", "blank"), filterEvents(events, EventFilter.ALL, TagFilter.Untagged, 10).map { it.id })
        assertEquals(listOf("foot"), filterEvents(events, EventFilter.ALL, TagFilter.Of("脚步声"), 10).map { it.id })

        val state = mutableStateOf<TagFilter>(TagFilter.All)
        // Invoking the toggle selects its tag from All, and a different tag replaces the
        // selection. Invoking the selected tag again clears it back to All.
        TagChipToggle("脚步声", state)()
        assertEquals(TagFilter.Of("脚步声"), state.value)
        TagChipToggle("音乐低音", state)()
        assertEquals(TagFilter.Of("音乐低音"), state.value)
        TagChipToggle("音乐低音", state)()
        assertEquals(TagFilter.All, state.value)
    }
}
