/*
 * Snapshot of the permission states the UI checks.
 */
package com.torbevel.app.ui

data class PermissionUi(
    val cameraGranted: Boolean,
    val audioGranted: Boolean,
    val notifRequired: Boolean,
    val notifGranted: Boolean,
    val batteryIgnored: Boolean
) {
    /**
     * Notification permission only counts when notifRequired is true.
     */
    val allGranted: Boolean
        get() = cameraGranted && audioGranted &&
            (!notifRequired || notifGranted) &&
            batteryIgnored
}
