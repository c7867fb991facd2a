/*
 * Suspends the caller until every job in the list has completed.
 */
package com.torbevel.app.core.record

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/**
 * An empty list returns at once.
 */
internal suspend fun joinPendingJobs(pending: List<Job>) { pending.joinAll() }
