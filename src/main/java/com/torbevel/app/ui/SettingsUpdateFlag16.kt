package com.torbevel.app.ui

import com.torbevel.app.core.settings.SettingsRepository

/**
 * Changes only autoCleanupEnabled; copy keeps every other setting unchanged.
 */
internal suspend fun updateSettingFlag16(repository: SettingsRepository, value: Boolean) {
    repository.update { it.copy(autoCleanupEnabled = value) }
}
