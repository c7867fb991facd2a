/*
 * Defines the app's top-level screen routes as a fixed set of singletons, each with its display
 * title.
 */
package com.torbevel.app.ui

/** 顶层界面路由 */
internal sealed class Screen {
    data object Dashboard : Screen()
    data object Events : Screen()
    data object RawSegments : Screen()   // 原始录像
    data object Report : Screen()
    data object Settings : Screen()
    data object Calibration : Screen()   // 取景校准

    val title: String
        get() = when (this) {
            Dashboard -> "噪声取证"
            Events -> "已侦测到噪声事件"
            RawSegments -> "原始录像"
            Report -> "生成报告"
            Settings -> "设置"
            Calibration -> "取景校准"
        }
}
