package com.torbevel.app.core.model

/** 应用存储占用拆分（字节）。 */
data class StorageUsage(
    val totalBytes: Long,
    val eventsDirBytes: Long,
    val eventsRawBytes: Long,
    val eventsMarkedBytes: Long,
    val eventsThumbBytes: Long,
    val rawDirBytes: Long,
    val retainedBytes: Long,
    val reportsDirBytes: Long,
    val eventCount: Int,
)
