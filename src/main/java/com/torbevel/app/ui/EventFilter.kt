/*
 * Time-range choices for filtering events, each with a Chinese display label.
 */
package com.torbevel.app.ui

enum class EventFilter(val label: String) { TODAY("今日"), LAST_24H("最近24小时"), ALL("全部") }
