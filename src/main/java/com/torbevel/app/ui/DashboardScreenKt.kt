package com.torbevel.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.model.DbSample
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.core.monitor.LiveDbMonitor

private fun dashboardScreenSettings(settings: State<AppSettings>): AppSettings = settings.value

private fun liveDbValue(liveDb: State<DbSample>): DbSample = liveDb.value

private fun historyValue(history: State<List<DbSample>>): List<DbSample> = history.value

private fun retainedCountValue(retainedCount: MutableIntState): Int = retainedCount.intValue

private fun setRetainedCount(retainedCount: MutableIntState, value: Int) {
    retainedCount.intValue = value
}

private fun reportCountValue(reportCount: MutableIntState): Int = reportCount.intValue

private fun setReportCount(reportCount: MutableIntState, value: Int) {
    reportCount.intValue = value
}

private fun nowMsValue(nowMs: MutableLongState): Long = nowMs.longValue

private fun setNowMs(nowMs: MutableLongState, value: Long) {
    nowMs.longValue = value
}

private fun prevStateValue(prevState: MutableState<RecordingState>): RecordingState = prevState.value

private fun setPrevState(prevState: MutableState<RecordingState>, value: RecordingState) {
    prevState.value = value
}

/**
 * Holds live dB metering while the hosting Activity is started and releases it when stopped.
 * Returns immediately when the context is not a ComponentActivity.
 */
@Composable
private fun LiveDbForegroundTracking(audioGranted: Boolean) {
    val context = LocalContext.current
    val activity = context as? ComponentActivity ?: return
    // Keyed on the activity, so a new activity instance registers a fresh observer and onDispose
    // removes the old one.
    DisposableEffect(activity) {
        LiveDbMonitor.acquire(context, "dashboard")
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> LiveDbMonitor.acquire(context, "dashboard")
                // ON_STOP is the only place this file releases "dashboard"; onDispose removes the
                // observer but calls no release.
                Lifecycle.Event.ON_STOP -> LiveDbMonitor.release("dashboard")
                else -> Unit
            }
        }
        // addObserver replays lifecycle events up to the current state, so on an already-started
        // activity ON_START arrives at once and acquire runs again under the same tag.
        activity.lifecycle.addObserver(observer)
        onDispose {
            activity.lifecycle.removeObserver(observer)
        }
    }
    // Re-runs when audioGranted changes, so a grant made while the screen is shown acquires
    // without waiting for the next ON_START.
    LaunchedEffect(audioGranted) {
        if (audioGranted) LiveDbMonitor.acquire(context, "dashboard")
    }
}
