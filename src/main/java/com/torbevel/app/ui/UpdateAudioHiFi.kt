/*
 * Saves the audio quality choice by copying the current settings with only audioHiFi replaced.
 */
package com.torbevel.app.ui

import com.torbevel.app.core.settings.SettingsRepository

internal suspend fun updateAudioHiFi(repository: SettingsRepository, v: Boolean) = repository.update { it.copy(audioHiFi = v) }
