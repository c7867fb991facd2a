/*
 * Renders a chip that is shown as selected while the shared filter is TagFilter.Untagged.
 */
package com.torbevel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class UntaggedChipItem(
  private val tagFilter: MutableState<TagFilter>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    TagChip(label = "未标注", selected = tagFilter.value is TagFilter.Untagged) {
      // A second tap returns the filter to All; any other filter, including a specific tag,
      // switches to Untagged.
      tagFilter.value = if (tagFilter.value is TagFilter.Untagged) {
        TagFilter.All
      } else {
        TagFilter.Untagged
      }
    }
  }
}
