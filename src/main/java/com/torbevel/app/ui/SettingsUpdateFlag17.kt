package com.torbevel.app.ui

import com.torbevel.app.core.settings.SettingsRepository

/**
 * Changes only rawRetentionEnabled; copy keeps every other setting unchanged.
 */
internal suspend fun updateSettingFlag17(repository: SettingsRepository, value: Boolean) {
    repository.update { it.copy(rawRetentionEnabled = value) }
}
