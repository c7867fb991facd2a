/*
 * Turns app files into FileProvider content URIs and opens or shares them with other apps.
 */
package com.torbevel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** System actions for playing and sharing files through FileProvider URIs. */
object MediaActions {
    /**
     * Must equal the authority of the FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    private const val AUTHORITY = "com.torbevel.app.fileprovider"

    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, AUTHORITY, file)

    /**
     * Any exception, such as no app handling video/mp4, becomes false.
     */
    fun play(context: Context, file: File): Boolean = try {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriFor(context, file), "video/mp4")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }

    fun shareFile(context: Context, file: File, mime: String, title: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uriFor(context, file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Unlike play, failures here are not caught and reach the caller.
        context.startActivity(Intent.createChooser(intent, title))
    }
}
