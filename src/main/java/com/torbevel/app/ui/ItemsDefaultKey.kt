package com.torbevel.app.ui

/**
 * Always null; in Compose lazy lists a null key means positional keys.
 */
object ItemsDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
