/*
 * A callback that puts its event into the shared tagTarget state, overwriting any event already
 * stored.
 */
package com.torbevel.app.ui

import androidx.compose.runtime.MutableState
import com.torbevel.app.core.model.NoiseEvent

class OpenTagAction(
  private val event: NoiseEvent,
  private val tagTarget: MutableState<NoiseEvent?>,
) : () -> Unit {
  override fun invoke() {
    tagTarget.value = event
  }
}
