/*
 * Reads and writes small UI flags in one private SharedPreferences file, looked up by name on
 * every call. Each getter supplies its own default when the key is absent. Each setter writes a
 * single key through apply(), which updates the in-memory values at once and saves to disk in the
 * background. A read right after a write in the same process therefore sees the new value.
 */
package com.torbevel.app.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * UI 侧轻量状态的 SharedPreferences 封装。
 *
 * 集中管这几个零散小开关：lastViewedAt、wizardRequested、dimMode、
 * autoCheckUpdates、lastRemindedUpdateCode。
 */
object UiPrefs {
    private const val NAME = "torbevel_ui"
    /**
     * These key strings are what is stored on disk; renaming one leaves the old value unread and
     * falls back to the getter's default.
     */
    private const val KEY_LAST_VIEWED = "lastViewedAtMs"
    private const val KEY_WIZARD_REQUESTED = "wizardRequested"
    private const val KEY_DIM_MODE = "dimMode"
    private const val KEY_AUTO_CHECK_UPDATES = "autoCheckUpdates"
    private const val KEY_LAST_REMINDED_UPDATE_CODE = "lastRemindedUpdateCode"

    /**
     * Not cached here; Android returns the same SharedPreferences instance for a given name within
     * a process.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Returns 0 until setLastViewedAt has run, so 0 means nothing has been recorded.
     */
    fun lastViewedAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_VIEWED, 0L)

    fun setLastViewedAt(context: Context, ms: Long) {
        prefs(context).edit().putLong(KEY_LAST_VIEWED, ms).apply()
    }

    /**
     * 是否请求过重新显示新手引导（默认 false；只能被置为 true）。
     */
    fun wizardRequested(context: Context): Boolean =
        prefs(context).getBoolean(KEY_WIZARD_REQUESTED, false)

    fun setWizardRequested(context: Context) {
        prefs(context).edit().putBoolean(KEY_WIZARD_REQUESTED, true).apply()
    }

    /**
     * 调光模式开关（默认 false）。
     */
    fun dimMode(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DIM_MODE, false)

    fun setDimMode(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_DIM_MODE, on).apply()
    }

    /**
     * 是否自动检查更新（默认开）。
     */
    fun autoCheckUpdates(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_CHECK_UPDATES, true)

    fun setAutoCheckUpdates(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_CHECK_UPDATES, on).apply()
    }

    /**
     * 上一次已经提示过用户的新版 versionCode。0=从没提示过任何新版。
     */
    fun lastRemindedUpdateCode(context: Context): Int =
        prefs(context).getInt(KEY_LAST_REMINDED_UPDATE_CODE, 0)

    /**
     * Overwrites the previous code unconditionally; storing 0 makes it read as never reminded
     * again.
     */
    fun setLastRemindedUpdateCode(context: Context, code: Int) {
        prefs(context).edit().putInt(KEY_LAST_REMINDED_UPDATE_CODE, code).apply()
    }
}
