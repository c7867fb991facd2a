/*
 * Deletes an event through the repository, identifying it only by its id.
 */
package com.torbevel.app.ui

import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.model.NoiseEvent

suspend fun deleteEvent(repository: EventsRepository, event: NoiseEvent) {
  repository.delete(event.id)
}
