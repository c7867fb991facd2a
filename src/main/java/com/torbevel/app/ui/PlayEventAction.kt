/*
 * Wraps playEvent for a single event as a reusable no-argument callback.
 */
package com.torbevel.app.ui

import android.content.Context
import com.torbevel.app.core.model.NoiseEvent

class PlayEventAction(
  private val context: Context,
  private val event: NoiseEvent,
) : () -> Unit {
  override fun invoke() {
    playEvent(context, event)
  }
}
