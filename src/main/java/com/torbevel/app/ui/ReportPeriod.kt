/*
 * Period choices for reports, each carrying a Chinese display label.
 */
package com.torbevel.app.ui

enum class ReportPeriod(val label: String) { TODAY("今日"), LAST_24H("最近24小时"), CUSTOM("自定义") }
