/*
 * Ends the dashboard's use of LiveDbMonitor when its Compose effect is disposed.
 */
package com.torbevel.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import com.torbevel.app.core.monitor.LiveDbMonitor

class LiveDbForegroundDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Drops the lifecycle observer, then releases LiveDbMonitor with the "dashboard" key.
     */
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        LiveDbMonitor.release("dashboard")
    }
}
