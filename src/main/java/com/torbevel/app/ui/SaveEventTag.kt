/*
 * Writes a tag for an event through the repository, addressing the event by id only.
 */
package com.torbevel.app.ui

import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.model.NoiseEvent

suspend fun saveEventTag(repository: EventsRepository, event: NoiseEvent, tag: String) {
  repository.updateTag(event.id, tag)
}
