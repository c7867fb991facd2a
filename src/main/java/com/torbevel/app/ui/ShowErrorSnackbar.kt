/*
 * Shows an error text in the snackbar, suspending until it is dismissed or times out.
 */
package com.torbevel.app.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(snackbar: SnackbarHostState, err: String) {
    snackbar.showSnackbar(err)
}
