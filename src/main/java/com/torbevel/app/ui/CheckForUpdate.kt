/*
 * Runs a manual update check and shows a toast only when there is no update or the check fails; a
 * found update gets no message here.
 */
package com.torbevel.app.ui

import android.content.Context

internal suspend fun checkForUpdate(context: Context) {
    val result = UpdateCenter.manualCheck(context.applicationContext)
    when (result) {
        UpdateCenter.ManualResult.HAS_UPDATE -> Unit
        UpdateCenter.ManualResult.NO_UPDATE -> toast(context, "已是最新版本")
        UpdateCenter.ManualResult.CHECK_FAILED -> toast(context, "检查失败，请稍后再试")
    }
}
