/*
 * Pairs an estimated decibel level with its timestamp in milliseconds.
 */
package com.torbevel.app.core.model

data class DbSample(val timeMs: Long, val dbEst: Double)
