/*
 * Renders a chip that resets the shared tag filter to TagFilter.All and is shown as selected only
 * while the filter holds that value.
 */
package com.torbevel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AllTagChipItem(
  private val tagFilter: MutableState<TagFilter>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    TagChip(label = "全部", selected = tagFilter.value is TagFilter.All) {
      tagFilter.value = TagFilter.All
    }
  }
}
