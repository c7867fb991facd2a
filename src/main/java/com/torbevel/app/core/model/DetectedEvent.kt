/*
 * Describes one event by core and outer time spans plus peak and average decibels.
 */
package com.torbevel.app.core.model

data class DetectedEvent(
  val coreStartMs: Long,
  val coreEndMs: Long,
  val startMs: Long,
  val endMs: Long,
  val peakDb: Double,
  val peakTimeMs: Long,
  val avgDb: Double
)
