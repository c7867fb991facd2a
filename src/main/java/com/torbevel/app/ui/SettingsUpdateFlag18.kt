package com.torbevel.app.ui

import com.torbevel.app.core.settings.SettingsRepository

/**
 * Changes only autoReportEnabled; copy keeps every other setting unchanged.
 */
internal suspend fun updateSettingFlag18(repository: SettingsRepository, value: Boolean) {
    repository.update { it.copy(autoReportEnabled = value) }
}
