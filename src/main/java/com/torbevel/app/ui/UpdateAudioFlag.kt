package com.torbevel.app.ui

import com.torbevel.app.core.settings.SettingsRepository

/**
 * Writes audioLossless, not audioHiFi; all other settings fields stay as they were.
 */
internal suspend fun updateAudioFlag(repository: SettingsRepository, v: Boolean) = repository.update { it.copy(audioLossless = v) }
