/*
 * Encodes a Bitmap as JPEG and adds it to the shared photo gallery, choosing the route by API
 * level. From Android 10 (Q) it inserts a MediaStore row and streams into it. On older versions it
 * writes a file in the public Pictures folder and asks the media scanner to index it. The suspend
 * entry point only moves the synchronous work onto the IO dispatcher. Every failure surfaces as
 * IllegalStateException, after any partly created entry or file has been removed.
 */
package com.torbevel.app.core.storage

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将 [android.graphics.Bitmap] 以 JPEG 写入相册「Pictures/噪声取证」。
 *
 * - **API 29+**：MediaStore（[MediaStore.Images.Media.EXTERNAL_CONTENT_URI]），`RELATIVE_PATH=Pictures/噪声取证`。
 * - **API 29 以下**：直写公共 [Environment.DIRECTORY_PICTURES] 下同名文件夹。
 */
object GalleryImageSaver {

    private const val MIME_JPEG = "image/jpeg"

    /**
     * Used only on the MediaStore route. The pre-Q route builds the same folder from the Pictures
     * directory and the literal folder name.
     */
    const val RELATIVE_PATH = "Pictures/噪声取证"

    /**
     * JPEG quality on the 0–100 scale accepted by Bitmap.compress.
     */
    const val JPEG_QUALITY = 90

    /**
     * 在 IO 线程编码 JPEG 并写入相册。
     * @throws IllegalStateException 插入失败、输出流不可用、编码失败或相册目录无法创建
     */
    suspend fun saveToGallery(context: Context, bitmap: Bitmap, displayName: String): Uri =
        withContext(Dispatchers.IO) {
            saveToGallerySync(context, bitmap, displayName)
        }

    /** 同步版本，在调用线程上编码并写入相册。 */
    @Suppress("DEPRECATION")
    fun saveToGallerySync(context: Context, bitmap: Bitmap, displayName: String): Uri {
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, MIME_JPEG)
                put(MediaStore.Images.Media.RELATIVE_PATH, RELATIVE_PATH)
            }
            val resolver: ContentResolver = app.contentResolver
            // A null Uri means the row could not be created, so nothing needs cleaning up before
            // the throw.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("MediaStore 插入失败")
            try {
                val stream = resolver.openOutputStream(uri)
                    ?: throw IllegalStateException("打开 MediaStore 输出流失败")
                stream.use { out ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                        throw IllegalStateException("JPEG 编码失败")
                    }
                }
            } catch (e: Throwable) {
                // 写入失败时删除已插入的空条目
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }
            return uri
        }

        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "噪声取证",
        )
        // mkdirs() also fails when a plain file already has this name, which leads to the throw.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalStateException("创建相册目录失败: $dir")
        }
        // The display name is used directly as the file name, and outputStream() truncates any
        // existing file with that name.
        val outFile = File(dir, displayName)
        outFile.outputStream().use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                runCatching { outFile.delete() }
                throw IllegalStateException("JPEG 编码失败")
            }
        }
        // The scan runs asynchronously with no callback, so this method returns before the image
        // is indexed.
        MediaScannerConnection.scanFile(
            app,
            arrayOf(outFile.absolutePath),
            arrayOf(MIME_JPEG),
            null,
        )
        return Uri.fromFile(outFile)
    }
}
