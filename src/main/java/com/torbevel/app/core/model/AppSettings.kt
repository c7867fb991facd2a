/*
 * Groups recording, detection and storage settings into one immutable value whose defaults form a
 * complete configuration.
 */
package com.torbevel.app.core.model

/**
 * Units follow each name's suffix: minutes, seconds, hours or gigabytes.
 */
data class AppSettings(
  val segmentMinutes: Double = 15.0,
  val dbThreshold: Int = 45,
  val minEventSeconds: Double = 0.8,
  val mergeGapSeconds: Double = 3.0,
  val preRollSeconds: Int = 2,
  val postRollSeconds: Int = 2,
  val dbOffset: Int = 86,
  val storageQuotaGb: Double = 6.0,
  val protectHours: Int = 72,
  val locationLabel: String = "",
  val testMode: Boolean = false,
  val autoStartOnBoot: Boolean = true,
  val keepScreenOn: Boolean = true,
  val rawRetainHours: Double = 2.0,
  val audioHiFi: Boolean = true,
  val videoSd: Boolean = false
)
