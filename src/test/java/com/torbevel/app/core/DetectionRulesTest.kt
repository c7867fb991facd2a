/*
 * Unit tests that pin EventDetector, DbCalculator and SplitPolicy to worked inputs. Synthetic dB
 * traces at 200 ms steps feed event detection, and fixed sample arrays feed the level estimate.
 * SplitPolicy is probed one millisecond on either side of its boundaries. Every expected number
 * below follows from the shared settings.
 */
package com.torbevel.app.core

import com.torbevel.app.core.analysis.DbCalculator
import com.torbevel.app.core.analysis.EventDetector
import com.torbevel.app.core.analysis.SplitPolicy
import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.model.DbSample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the pipeline's event detection rests on: threshold, merge gap, minimum core, roll clamping, level estimate. */
class DetectionRulesTest {
    /**
     * Changing any of these values shifts the expected results throughout the class.
     */
    private val settings = AppSettings(dbThreshold = 60, minEventSeconds = 0.8, mergeGapSeconds = 1.0, preRollSeconds = 2, postRollSeconds = 2)

    /** 200 ms samples over [durationMs]; loud (70 dB, or [level]) inside [loud] ranges, else 40 dB. */
    private fun samples(durationMs: Long, vararg loud: LongRange, level: Double = 70.0) =
        (0 until durationMs step 200).map { t -> DbSample(t, if (loud.any { t in it }) level else 40.0) }

    @Test
    fun thresholdIsInclusive_andSilenceGivesNoEvent() {
        // Exactly 60 dB against a 60 dB threshold still gives an event, while 59.9 dB gives none.
        assertEquals(1, EventDetector.detect(samples(10_000, 4000L..5000L, level = 60.0), 10_000, settings).size)
        assertTrue(EventDetector.detect(samples(10_000, 4000L..5000L, level = 59.9), 10_000, settings).isEmpty())
        assertTrue(EventDetector.detect(samples(10_000), 10_000, settings).isEmpty())
    }

    @Test
    fun gapsWithinMergeGapMerge_longerGapsSplit_shortCoresAreDropped() {
        // 4000–5000 and 5800–6800: a 800 ms gap merges into one event 4000–6800
        val merged = EventDetector.detect(samples(12_000, 4000L..5000L, 5800L..6800L), 12_000, settings).single()
        assertEquals(4000L, merged.coreStartMs)
        assertEquals(6800L, merged.coreEndMs)
        // a 1400 ms gap splits in two
        assertEquals(2, EventDetector.detect(samples(12_000, 4000L..5000L, 6400L..7400L), 12_000, settings).size)
        // a 600 ms core (4000–4600) is under the 0.8 s minimum
        assertTrue(EventDetector.detect(samples(10_000, 4000L..4600L), 10_000, settings).isEmpty())
    }

    @Test
    fun rollsAreClampedToTheSegment_andPeakTimeIsReported() {
        // Loud from 600 to 2000 ms: the 2 s pre-roll would start at -1400 and is clamped to 0, and
        // the end is 2000 + 2000 = 4000.
        val early = EventDetector.detect(samples(10_000, 600L..2000L), 10_000, settings).single()
        assertEquals(0L, early.startMs)
        assertEquals(4000L, early.endMs)
        // Loud from 8000 to 9800 ms: the start is 8000 - 2000 = 6000, and the end of 11 800 is
        // clamped to the 10 000 ms segment.
        val late = EventDetector.detect(samples(10_000, 8000L..9800L), 10_000, settings).single()
        assertEquals(6000L, late.startMs)
        assertEquals(10_000L, late.endMs)

        val peaked = samples(10_000, 4000L..5000L).map { if (it.timeMs == 4400L) DbSample(4400, 80.0) else it }
        val ev = EventDetector.detect(peaked, 10_000, settings).single()
        assertEquals(80.0, ev.peakDb, 0.0)
        assertEquals(4400L, ev.peakTimeMs)
        // The core samples are 4000, 4200 … 5000, which is five at 70 dB and one at 80 dB, so
        // avgDb is their mean of about 71.7, rounded to one decimal.
        assertEquals(DbCalculator.round1((70.0 * 5 + 80.0) / 6), ev.avgDb, 0.0)
    }

    @Test
    fun levelEstimate_isRmsDbfsPlusOffset_withSilenceFloor() {
        // Alternating ±32767 is full scale, so 0 dBFS plus the 86 offset gives 86.
        val full = ShortArray(1000) { if (it % 2 == 0) Short.MAX_VALUE else (-Short.MAX_VALUE).toShort() }
        assertEquals(86.0, DbCalculator.estimateSplDb(full, 86, 0, full.size), 0.05)
        // Half amplitude is about -6.02 dBFS, so 86 - 6.02 ≈ 80, within the 0.05 tolerance.
        val half = ShortArray(1000) { if (it % 2 == 0) 16384 else -16384 }
        assertEquals(80.0, DbCalculator.estimateSplDb(half, 86, 0, half.size), 0.05)
        // only the given window counts
        assertEquals(80.0, DbCalculator.estimateSplDb(ShortArray(500) + half, 86, 500, 1000), 0.05)
        // digital silence stays finite and never goes below 0
        assertEquals(0.0, DbCalculator.estimateSplDb(ShortArray(100), 86, 0, 100), 0.0)
    }

    @Test
    fun earlySplit_onlyAfterAnEndedEventAndTheQuietWindow_spacedAndNeverInTestMode() {
        // quiet window: max(merge gap + 2 s, post-roll, 8 s)
        assertEquals(8000L, SplitPolicy.quietDurationMs(1.0, 2))
        // A 7 s merge gap gives 7 + 2 = 9 s, above the 8 s floor.
        assertEquals(9000L, SplitPolicy.quietDurationMs(7.0, 2))
        // A 10 s post-roll exceeds both 3 s and the 8 s floor.
        assertEquals(10_000L, SplitPolicy.quietDurationMs(1.0, 10))
        fun split(now: Long, lastAbove: Long = 50_000, coreEnd: Long = 50_000, elapsed: Long = Long.MAX_VALUE, lastEarly: Long = 0, s: AppSettings = settings) =
            SplitPolicy.shouldSplit(now, lastAbove, coreEnd, s, elapsed, lastEarly)
        // With the last loud sample and the core end both at 50 000 and an 8000 ms quiet window,
        // 58 000 is the first time that splits.
        assertTrue(split(58_000))
        assertFalse(split(57_999))
        // A core end of 0 counts as no ended event, so no split happens however long the quiet
        // lasts.
        assertFalse(split(100_000, coreEnd = 0))
        // A last loud time before the core end blocks the split even after 60 s of quiet.
        assertFalse(split(100_000, lastAbove = 40_000))
        assertFalse(split(58_000, elapsed = 7_999))
        // A last early split at 28 001 is only 29 999 ms before now, while 28 000 is exactly 30
        // 000 ms and passes, so early splits are at least 30 s apart.
        assertFalse(split(58_000, lastEarly = 28_001))
        assertTrue(split(58_000, lastEarly = 28_000))
        // Test mode turns early splitting off entirely.
        assertFalse(split(58_000, s = settings.copy(testMode = true)))
    }
}
