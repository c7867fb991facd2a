/*
 * Keeps the app's recording settings in SharedPreferences and exposes them as a StateFlow of
 * AppSettings. One process-wide instance is built through the companion's double-checked get().
 * Reads go through readSettings, which applies defaults and clamping, and a preference-change
 * listener re-reads after any key changes. update() runs a read–transform–write cycle on the IO
 * dispatcher under a shared lock, then publishes the result, so the flow and the stored values
 * stay in step.
 */
package com.torbevel.app.core.settings

import android.content.Context

import com.torbevel.app.core.model.AppSettings

import kotlin.ranges.coerceIn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The constructor is private, so instances come only from the companion's get(), which passes the
 * context on here.
 */
class SettingsRepository private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val lock = Any()
    /**
     * Kotlin initialises properties in declaration order, so prefs must stay above this line,
     * because readSettings() reads it while the initial flow value is built.
     */
    private val _settings = MutableStateFlow(readSettings())
    val settings: Flow<AppSettings> = _settings.asStateFlow()
    /**
     * Synchronous snapshot of the latest published settings, for callers that cannot collect the
     * flow.
     */
    val current: AppSettings get() = _settings.value

    init {
        // Fires for any key in this file, including wasRecording, and rebuilds the whole
        // AppSettings under the same lock as update(). A StateFlow does not emit a value equal to
        // the current one, so an unchanged rebuild emits nothing.
        prefs.registerOnSharedPreferenceChangeListener { _, _ ->
            synchronized(lock) { _settings.value = readSettings() }
        }
    }

    /**
     * The transform receives values freshly read from prefs, not the cached flow value. Because
     * the work holds the lock, concurrent updates apply one after another and none overwrites
     * another's change.
     */
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val next = transform(readSettings())
                prefs.edit()
                    .putString(KEY_SEGMENT_MINUTES, next.segmentMinutes.toString())
                    .putInt(KEY_DB_THRESHOLD, next.dbThreshold)
                    .putString(KEY_MIN_EVENT_SECONDS, next.minEventSeconds.toString())
                    .putString(KEY_MERGE_GAP_SECONDS, next.mergeGapSeconds.toString())
                    .putInt(KEY_PRE_ROLL, next.preRollSeconds)
                    .putInt(KEY_POST_ROLL, next.postRollSeconds)
                    .putInt(KEY_DB_OFFSET, next.dbOffset)
                    .putString(KEY_STORAGE_QUOTA, next.storageQuotaGb.toString())
                    .putInt(KEY_PROTECT_HOURS, next.protectHours)
                    .putString(KEY_LOCATION_LABEL, next.locationLabel)
                    .putBoolean(KEY_TEST_MODE, next.testMode)
                    .putBoolean(KEY_AUTO_START, next.autoStartOnBoot)
                    .putBoolean(KEY_KEEP_SCREEN_ON, next.keepScreenOn)
                    .putString(KEY_RAW_RETAIN_HOURS, next.rawRetainHours.toString())
                    .putBoolean(KEY_AUDIO_HIFI, next.audioHiFi)
                    .putBoolean(KEY_VIDEO_SD, next.videoSd)
                    .apply()
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // publishing here is consistent with what the next readSettings() returns.
                _settings.value = next
            }
        }
    }

    /** 是否处于录制状态，持久化在 SharedPreferences 中 */
    var wasRecording: Boolean
        get() = prefs.getBoolean(KEY_WAS_RECORDING, false)
        set(value) { prefs.edit().putBoolean(KEY_WAS_RECORDING, value).apply() }

    /**
     * A missing or unparsable value falls back to the default shown. For example, a stored "abc"
     * for segmentMinutes yields 15.0.
     */
    private fun readSettings(): AppSettings {
        // Only this field is clamped. A stored "30" becomes 24.0 and "-1" becomes 0.0.
        val rawRetainHours = (prefs.getString(KEY_RAW_RETAIN_HOURS, null)?.toDoubleOrNull() ?: 2.0)
            .coerceIn(0.0, 24.0)
        return AppSettings(
            segmentMinutes = prefs.getString(KEY_SEGMENT_MINUTES, null)?.toDoubleOrNull() ?: 15.0,
            dbThreshold = prefs.getInt(KEY_DB_THRESHOLD, 45),
            minEventSeconds = prefs.getString(KEY_MIN_EVENT_SECONDS, null)?.toDoubleOrNull() ?: 0.8,
            mergeGapSeconds = prefs.getString(KEY_MERGE_GAP_SECONDS, null)?.toDoubleOrNull() ?: 3.0,
            preRollSeconds = prefs.getInt(KEY_PRE_ROLL, 2),
            postRollSeconds = prefs.getInt(KEY_POST_ROLL, 2),
            dbOffset = prefs.getInt(KEY_DB_OFFSET, 86),
            storageQuotaGb = prefs.getString(KEY_STORAGE_QUOTA, null)?.toDoubleOrNull() ?: 6.0,
            protectHours = prefs.getInt(KEY_PROTECT_HOURS, 72),
            locationLabel = prefs.getString(KEY_LOCATION_LABEL, "") ?: "",
            testMode = prefs.getBoolean(KEY_TEST_MODE, false),
            autoStartOnBoot = prefs.getBoolean(KEY_AUTO_START, true),
            keepScreenOn = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true),
            rawRetainHours = rawRetainHours,
            audioHiFi = prefs.getBoolean(KEY_AUDIO_HIFI, true),
            videoSd = prefs.getBoolean(KEY_VIDEO_SD, false),
        )
    }

    companion object {
        private const val PREFS_NAME = "torbevel_settings"
        private const val KEY_SEGMENT_MINUTES = "segmentMinutes"
        private const val KEY_DB_THRESHOLD = "dbThreshold"
        private const val KEY_MIN_EVENT_SECONDS = "minEventSeconds"
        private const val KEY_MERGE_GAP_SECONDS = "mergeGapSeconds"
        private const val KEY_PRE_ROLL = "preRollSeconds"
        private const val KEY_POST_ROLL = "postRollSeconds"
        private const val KEY_DB_OFFSET = "dbOffset"
        private const val KEY_STORAGE_QUOTA = "storageQuotaGb"
        private const val KEY_PROTECT_HOURS = "protectHours"
        private const val KEY_LOCATION_LABEL = "locationLabel"
        private const val KEY_TEST_MODE = "testMode"
        private const val KEY_AUTO_START = "autoStartOnBoot"
        private const val KEY_KEEP_SCREEN_ON = "keepScreenOn"
        private const val KEY_RAW_RETAIN_HOURS = "rawRetainHours"
        private const val KEY_AUDIO_HIFI = "audioHiFi"
        private const val KEY_VIDEO_SD = "videoSd"
        private const val KEY_WAS_RECORDING = "wasRecording"

        @Volatile private var instance: SettingsRepository? = null
        /**
         * The second null check inside synchronized stops two threads that both saw null from
         * building two instances.
         */
        fun get(context: Context): SettingsRepository = instance ?: synchronized(this) {
            instance ?: SettingsRepository(context).also { instance = it }
        }
    }
}
