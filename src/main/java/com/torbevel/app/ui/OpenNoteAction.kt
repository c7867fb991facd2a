/*
 * A callback that stores its event in the shared noteTarget state, replacing whatever event was
 * there.
 */
package com.torbevel.app.ui

import androidx.compose.runtime.MutableState
import com.torbevel.app.core.model.NoiseEvent

class OpenNoteAction(
  private val event: NoiseEvent,
  private val noteTarget: MutableState<NoiseEvent?>,
) : () -> Unit {
  override fun invoke() {
    noteTarget.value = event
  }
}
