/*
 * Decodes the image file at path into a Bitmap on the IO dispatcher, returning null for a null
 * path or any decode exception.
 */
package com.torbevel.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeThumbnail(path: String?): Bitmap? = withContext(Dispatchers.IO) {
    path?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
}
