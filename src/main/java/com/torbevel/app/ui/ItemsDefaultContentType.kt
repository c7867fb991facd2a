package com.torbevel.app.ui

/**
 * Always null; in Compose lazy lists a null content type puts every item in one reuse pool.
 */
object ItemsDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
