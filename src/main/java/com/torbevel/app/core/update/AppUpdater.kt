/*
 * Checks a remote JSON manifest for a newer build, downloads the package through the system
 * DownloadManager, verifies it and hands it to the system installer. Callers are expected to run
 * check, then download with the returned UpdateInfo, then install with the returned File. check
 * and download switch to the IO dispatcher and wrap errors in Result, while install quietly
 * returns on a missing file or a launch error. download polls DownloadManager by task id through
 * queryState until the task succeeds or fails, then resolves the written file with queryLocalFile
 * and compares sha256Hex against the manifest hash.
 */
package com.torbevel.app.core.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Holds no state; every call receives its Context, so nothing is cached between check, download
 * and install.
 */
object AppUpdater {

    /**
     * Only parseManifest creates this, and only when the remote versionCode is above the local
     * one; sha256 and sizeBytes are null when the manifest leaves them blank or non-positive.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notes: String,
        val sha256: String?,
        val sizeBytes: Long?,
    )

    // ------------------------------------------------------------------------
    // 检查更新 — 拉取清单、解析版本信息、与本机 versionCode 比较。
    // ------------------------------------------------------------------------
    suspend fun check(context: Context): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        /**
         * Falls back to 0 if the package lookup fails, which makes any positive remote code count
         * as newer.
         */
        val currentCode = currentVersionCode(context)
        /**
         * A thrown network error becomes that failure, and a non-2xx response (null) becomes an
         * IOException failure.
         */
        val body = try {
            httpGet(UpdateConfig.manifestUrl)
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        } ?: return@withContext Result.failure(IOException("清单不可达（非 2xx）"))
        /**
         * A success holding null covers both an up-to-date app and a manifest that parseManifest
         * rejected.
         */
        Result.success(parseManifest(body, currentCode))
    }

    // ------------------------------------------------------------------------
    // 下载更新包 — DownloadManager 下载并回调进度，校验 SHA-256。
    // ------------------------------------------------------------------------
    suspend fun download(
        context: Context,
        info: UpdateInfo,
        onProgress: (Int) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        // Any exception from downloadFile, including storage errors and a hash mismatch, is
        // returned as Result.failure.
        runCatching { downloadFile(context, info, onProgress) }
    }

    private suspend fun downloadFile(
        context: Context,
        info: UpdateInfo,
        onProgress: (Int) -> Unit,
    ): File {
        // The service and directory lookups use the application context rather than whatever
        // context the caller passed.
        val appContext = context.applicationContext
        var destFile = expectedFile(appContext)
        // Removing a package left from an earlier run means the later size and hash checks can
        // only see freshly downloaded bytes.
        if (destFile.exists()) destFile.delete()

        val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(info.url)).apply {
            setTitle("噪声取证更新包")
            setDescription("噪声取证 v${info.versionName}")
            setMimeType(UpdateConfig.APK_MIME)
            // 目标文件位于应用外部私有目录 update/ 下。
            if (Environment.isExternalStorageEmulated()) {
                setDestinationInExternalFilesDir(appContext, UpdateConfig.UPDATE_DIR, UpdateConfig.APK_FILE_NAME)
            } else {
                val dir = appContext.getExternalFilesDir(UpdateConfig.UPDATE_DIR)
                    ?: throw IOException("外部存储不可用")
                setDestinationUri(Uri.fromFile(File(dir, UpdateConfig.APK_FILE_NAME)))
            }
        }
        // Any enqueue error is rethrown as IOException with the original exception as its cause.
        val id = try {
            dm.enqueue(request)
        } catch (e: Exception) {
            throw IOException("下载任务创建失败", e)
        }

        // Polling starts one interval after enqueue, and each in-progress pass sleeps again; delay
        // keeps the loop cancellable with the coroutine.
        delay(UpdateConfig.PROGRESS_POLL_INTERVAL_MS)
        // 轮询进度直到成功或失败
        while (true) {
            val state = queryState(dm, id)
            when {
                state.isSuccessful -> break
                state.isFailed -> {
                    // The failed task is removed from the download queue before the error reaches
                    // download's Result.
                    dm.remove(id)
                    throw IOException(state.message ?: "下载失败")
                }
                else -> {
                    // percent is -1 while DownloadManager does not yet know the total size, so
                    // onProgress can receive -1 before real values arrive.
                    onProgress(state.percent)
                    delay(UpdateConfig.PROGRESS_POLL_INTERVAL_MS)
                }
            }
        }
        // Success leaves the loop without a cursor-based progress update, so completion is
        // reported here as 100.
        onProgress(100)

        destFile = queryLocalFile(dm, id) ?: destFile
        // A zero-length file counts as missing, so an empty download never reaches hashing or
        // install.
        if (!destFile.exists() || destFile.length() <= 0) {
            throw IOException("更新包文件缺失")
        }

        // SHA-256 校验 — 不符则删除文件并抛出，杜绝安装篡改包。
        val expectedHash = info.sha256?.trim()?.lowercase()
        // The manifest hash is trimmed and lowercased to match sha256Hex output; when it is blank
        // or absent the comparison is skipped.
        if (!expectedHash.isNullOrEmpty()) {
            val actualHash = sha256Hex(destFile)
            if (actualHash != expectedHash) {
                destFile.delete()
                throw HashMismatchException("更新包校验失败（SHA-256 不匹配），已取消更新")
            }
        }
        return destFile
    }

    // ------------------------------------------------------------------------
    // 安装 — 交由系统安装器接管。FLAG_GRANT_READ_URI_PERMISSION 允许
    // 安装器读取 FileProvider URI；非 Activity Context 需追加 FLAG_ACTIVITY_NEW_TASK。
    // ------------------------------------------------------------------------
    fun install(context: Context, file: File) {
        // The same existence and non-empty test as at the end of download; failing it returns
        // without any signal.
        if (!file.exists() || file.length() <= 0) {
            return
        }
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths, and this call is outside the runCatching below.
        val uri = FileProvider.getUriForFile(context, UpdateConfig.FILE_PROVIDER_AUTHORITY, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, UpdateConfig.APK_MIME)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // A launch error, such as no activity handling the intent, is swallowed here.
        runCatching {
            context.startActivity(intent)
        }
    }

    // ------------------------------------------------------------------------
    // 版本信息辅助 — 本机 versionCode（用于与远端清单比较）。
    // ------------------------------------------------------------------------
    fun currentVersionCode(context: Context): Long = runCatching {
        // getLongVersionCode also folds in versionCodeMajor on platforms that have it; flags 0
        // asks for no extra package details.
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )
    }.getOrDefault(0L)

    // ------------------------------------------------------------------------
    // 私有辅助 — 清单解析 / 期望文件 / 进度查询 / I/O
    // ------------------------------------------------------------------------

    /** 解析清单 JSON 为 UpdateInfo；远端版本不大于本机或必需字段缺失时返回 null。 */
    fun parseManifest(body: String, currentCode: Long): UpdateInfo? {
        // Malformed JSON yields null, so check reports success with no update.
        val obj = try { JSONObject(body) } catch (_: Exception) { return null }
        val remoteCode = obj.optInt("versionCode", 0)
        // Example: local code 12 with remote 12 gives null, remote 13 continues; a missing
        // versionCode defaults to 0 and also gives null.
        if (remoteCode <= 0 || remoteCode <= currentCode) {
            return null // 本机已是最新（或更新），无需更新
        }
        val url = obj.optString("url").trim()
        // An empty or relative url, or any other scheme, makes the whole manifest unusable.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        val sha = obj.optString("sha256").trim()
        // The -1 default and any other non-positive size become a null sizeBytes below.
        val size = obj.optLong("sizeBytes", -1)
        return UpdateInfo(
            versionCode = remoteCode,
            versionName = obj.optString("versionName").ifBlank { remoteCode.toString() },
            url = url,
            notes = obj.optString("notes"),
            sha256 = if (sha.isBlank()) null else sha,
            sizeBytes = if (size > 0) size else null,
        )
    }

    /** 期望的更新包文件：外部私有目录 files/update/noise_evidence_update.apk。 */
    internal fun expectedFile(context: Context): File {
        // The IOException thrown here propagates out of downloadFile into download's failure
        // Result.
        val root = context.getExternalFilesDir(UpdateConfig.UPDATE_DIR)
            ?: throw IOException("外部存储不可用")
        return File(root, UpdateConfig.APK_FILE_NAME)
    }

    /** 查询 DownloadManager 中该任务的单次状态与进度。 */
    internal fun queryState(dm: DownloadManager, id: Long): DownloadState {
        // use closes the cursor on every path, including the returns made inside this block.
        dm.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25;
                // multiplying before dividing keeps integer precision.
                val percent = if (total > 0) {
                    ((downloaded * 100L / total).toInt()).coerceIn(0, 100)
                } else {
                    -1
                }
                // Only four reason codes get their own text; any other reason is shown as its raw
                // number.
                val failReason = if (status == DownloadManager.STATUS_FAILED) {
                    when (reason) {
                        DownloadManager.ERROR_CANNOT_RESUME,
                        DownloadManager.ERROR_HTTP_DATA_ERROR -> "网络错误（HTTP）"
                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
                        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "更新包文件冲突"
                        else -> "下载失败（代码 $reason）"
                    }
                } else {
                    null
                }
                // For pending, running or paused tasks both flags are false, so downloadFile keeps
                // polling.
                return DownloadState(
                    isSuccessful = status == DownloadManager.STATUS_SUCCESSFUL,
                    isFailed = status == DownloadManager.STATUS_FAILED,
                    percent = percent,
                    message = failReason,
                )
            }
        }
        // The download is no longer in the queue, for example cancelled from its notification.
        return DownloadState(false, true, -1, "下载已取消")
    }

    /** 读取下载任务落盘的真实文件路径（COLUMN_LOCAL_URI，格式 file://...）。 */
    internal fun queryLocalFile(dm: DownloadManager, id: Long): File? {
        dm.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) return null
            val uriStr = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
            // Uri.path decodes percent-escapes, so an encoded file name maps back to the real path
            // on disk.
            if (uriStr != null && uriStr.startsWith("file://")) {
                return File(Uri.parse(uriStr).path!!)
            }
            return null
        }
    }

    /** 计算文件 SHA-256 的小写十六进制摘要，用于与清单哈希比对。 */
    internal fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            copyToDigest(input, md)
        }
        // The formatter treats a negative Byte as unsigned for %x, so each byte becomes two
        // lowercase hex digits and the digest is 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun copyToDigest(input: InputStream, md: MessageDigest) {
        val buffer = ByteArray(8 * 1024)
        while (true) {
            // read returns the number of bytes filled or -1 at end, and only the filled part is
            // passed to the digest.
            val read = input.read(buffer)
            if (read == -1) return
            md.update(buffer, 0, read)
        }
    }

    /** 阻塞 HTTP GET，成功（2xx）返回响应体，非 2xx 返回 null，连接/读取失败抛出异常。 */
    internal fun httpGet(urlStr: String): String? {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = UpdateConfig.CONNECT_TIMEOUT_MS
            conn.readTimeout = UpdateConfig.READ_TIMEOUT_MS
            // HttpURLConnection follows redirects only within the same protocol, so an http to
            // https hop ends as a 3xx and therefore null.
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request; connect or read timeouts surface here as
            // exceptions.
            val code = conn.responseCode
            if (code !in 200..299) return null
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on every path, including the early null return and a failed body read.
            conn.disconnect()
        }
    }

    /** 单次 DownloadManager 状态快照（用于轮询进度）。 */
    internal data class DownloadState(
        val isSuccessful: Boolean,
        val isFailed: Boolean,
        val percent: Int,
        val message: String?,
    )
}
