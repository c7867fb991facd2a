/*
 * Wraps shareEvent for a single event as a reusable no-argument callback.
 */
package com.torbevel.app.ui

import android.content.Context
import com.torbevel.app.core.model.NoiseEvent

class ShareEventAction(
  private val context: Context,
  private val event: NoiseEvent,
) : () -> Unit {
  override fun invoke() {
    shareEvent(context, event)
  }
}
