/*
 * Pairs a list of decibel samples with the analyzed duration in milliseconds.
 */
package com.torbevel.app.core.model

data class AnalyzeResult(
  val samples: List<DbSample>,
  val durationMs: Long
)
