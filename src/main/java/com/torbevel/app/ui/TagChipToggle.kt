/*
 * Toggles the shared filter for one tag: if the filter is already Of that tag, it resets to All;
 * otherwise, including All or Untagged, it becomes Of(tag).
 */
package com.torbevel.app.ui

import androidx.compose.runtime.MutableState

class TagChipToggle(
  private val tag: String,
  private val tagFilter: MutableState<TagFilter>,
) : () -> Unit {
  override fun invoke() {
    val current = tagFilter.value
    tagFilter.value = if (current is TagFilter.Of && current.tag == tag) {
      TagFilter.All
    } else {
      TagFilter.Of(tag)
    }
  }
}
