/*
 * Writes a note for an event through the repository, addressing the event by id.
 */
package com.torbevel.app.ui

import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.model.NoiseEvent

suspend fun saveEventNote(repository: EventsRepository, event: NoiseEvent, note: String) {
  repository.updateNote(event.id, note)
}
