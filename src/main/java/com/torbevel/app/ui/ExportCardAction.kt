/*
 * Wraps an exportEvidenceCard call for one event as a no-argument callback.
 */
package com.torbevel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.model.NoiseEvent
import kotlinx.coroutines.CoroutineScope

class ExportCardAction(
  private val event: NoiseEvent,
  private val exportingId: MutableState<String?>,
  private val scope: CoroutineScope,
  private val context: Context,
  private val appVersion: String,
  private val appSettings: State<AppSettings?>,
) : () -> Unit {
  override fun invoke() {
    // The state holders are passed rather than their values, so exportEvidenceCard sees
    // exportingId and appSettings as they are when it reads them.
    exportEvidenceCard(exportingId, scope, context, appVersion, appSettings, event)
  }
}
