/*
 * Closed set of three tag-filter choices: everything, one named tag, or untagged.
 */
package com.torbevel.app.ui

sealed interface TagFilter {
    data object All : TagFilter
    data class Of(val tag: String) : TagFilter
    data object Untagged : TagFilter
}
