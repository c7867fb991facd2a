/*
 * When invoked, stores its event in the shared deleteTarget state rather than deleting anything
 * itself.
 */
package com.torbevel.app.ui

import androidx.compose.runtime.MutableState
import com.torbevel.app.core.model.NoiseEvent

class DeleteEventAction(
  private val event: NoiseEvent,
  private val deleteTarget: MutableState<NoiseEvent?>,
) : () -> Unit {
  override fun invoke() {
    deleteTarget.value = event
  }
}
