/*
 * Manages the app's storage tree under the external files directory: it builds every path once,
 * creates the directories when constructed, and measures bytes per directory. One shared instance
 * from get holds the settings repository and a concurrent set of in-flight absolute paths.
 * markInFlight and unmarkInFlight bracket work on a file so that cleanRetained skips it.
 * enforceQuota measures usage and then deletes the oldest unprotected events through a caller
 * callback until the events total fits the quota. Pure companion helpers parse SEG_ file names and
 * pick expired files.
 */
package com.torbevel.app.core.storage

import android.content.Context
import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.model.RawSegment
import com.torbevel.app.core.model.StorageUsage
import com.torbevel.app.core.settings.SettingsRepository
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文件系统抽象层。所有目录布局集中在此管理。
 *
 * 目录布局（位于外部应用文件目录下）：
 *   torbevel/raw/
 *   torbevel/retained/
 *   torbevel/events/{raw,marked,thumb}/
 *   torbevel/events/events.json
 *   torbevel/reports/
 */
class StorageManager private constructor(context: Context) {

    private val settingsRepo = SettingsRepository.get(context)

    val rootDir: File = File(context.getExternalFilesDir(null), "torbevel")
    val rawDir: File = File(rootDir, "raw")
    val retainedDir: File = File(rootDir, "retained")

    /**
     * Holds absolute paths, so a mark only matches if the marked file resolves to the same
     * absolute path as the entry listed from retainedDir.
     */
    private val inFlightFiles: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val eventsDir: File = File(rootDir, "events")
    val eventsRawDir: File = File(eventsDir, "raw")
    val eventsMarkedDir: File = File(eventsDir, "marked")
    val eventsThumbDir: File = File(eventsDir, "thumb")
    val reportsDir: File = File(rootDir, "reports")
    val eventsJsonFile: File = File(eventsDir, "events.json")

    init {
        ensureDirs()
    }

    fun ensureDirs() {
        // mkdirs also creates the missing parents rootDir and eventsDir, and existing directories
        // are left alone; events.json itself is not created here.
        listOf(rawDir, retainedDir, eventsRawDir, eventsMarkedDir, eventsThumbDir, reportsDir)
            .forEach { if (!it.exists()) it.mkdirs() }
    }

    /** 计算文件的 SHA-256（十六进制小写）。 */
    suspend fun sha256(file: File): String = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            var n = input.read(buf)
            // read returns -1 at end of stream, which ends the loop.
            while (n > 0) {
                digest.update(buf, 0, n)
                n = input.read(buf)
            }
        }
        // Each byte becomes two lowercase hex digits, for example -1 becomes "ff", so the 32-byte
        // digest gives 64 characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** 计算目录下（不含子目录）文件占用的字节数。 */
    suspend fun dirSize(dir: File): Long = withContext(Dispatchers.IO) { dirSizeSync(dir) }

    private fun dirSizeSync(dir: File): Long {
        var total = 0L
        // A missing or unreadable directory makes listFiles return null, so the total stays 0;
        // subdirectories are not descended.
        dir.listFiles()?.filter { it.isFile }?.forEach { total += it.length() }
        return total
    }

    /** 计算各目录的占用情况 */
    suspend fun usage(): StorageUsage = withContext(Dispatchers.IO) {
        val raw = dirSizeSync(rawDir)
        val retained = dirSizeSync(retainedDir)
        val evidenceRaw = dirSizeSync(eventsRawDir)
        val marked = dirSizeSync(eventsMarkedDir)
        val thumb = dirSizeSync(eventsThumbDir)
        val reports = dirSizeSync(reportsDir)
        val json = if (eventsJsonFile.exists()) eventsJsonFile.length() else 0L
        val evidence = evidenceRaw + marked + thumb + json
        StorageUsage(
            raw + retained + evidence + reports,
            evidence,
            evidenceRaw,
            marked,
            thumb,
            raw,
            retained,
            reports,
            eventsRawDir.listFiles()?.count { it.isFile } ?: 0
        )
    }

    /**
     * 超过证据存储上限时，按 createdAtMs 从旧到新自动清理事件。
     * 受保护期内的事件不会被删除。
     *
     * @param events 当前全部事件
     * @param onDelete 删除事件记录（含文件）的回调
     */
    suspend fun enforceQuota(events: List<NoiseEvent>, onDelete: suspend (NoiseEvent) -> Unit) {
        val settings = settingsRepo.current
        // For example, a quota of 1.5 GB gives 1,610,612,736 bytes.
        val quotaBytes = (settings.storageQuotaGb * 1024.0 * 1024.0 * 1024.0).toLong()
        var current = usage().eventsDirBytes
        if (current <= quotaBytes) return
        val protectMs = settings.protectHours * 3_600_000L
        val now = System.currentTimeMillis()
        // Events are visited oldest first, and the loop stops as soon as the running estimate fits
        // the quota.
        for (event in events.sortedBy { it.createdAtMs }) {
            if (current <= quotaBytes) break
            // With protectHours at 24, protectMs is 86,400,000, so an event created 10 hours ago
            // is skipped.
            val inProtection = now - event.createdAtMs < protectMs
            if (inProtection) continue
            // The freed size is measured before onDelete removes the files; any path that is not
            // an existing file counts zero.
            val freed = listOf(
                File(event.rawClipPath),
                File(event.markedClipPath),
                File(event.thumbnailPath ?: "")
            ).filter { it.isFile }.sumOf { it.length() }
            onDelete(event)
            // current becomes a running estimate and is not re-measured after each deletion.
            current -= freed
        }
    }

    fun markInFlight(file: File) { inFlightFiles.add(file.absolutePath) }
    fun unmarkInFlight(file: File) { inFlightFiles.remove(file.absolutePath) }

    fun cleanRetained(rawRetainHours: Double) {
        // If the directory cannot be listed, nothing is deleted.
        val files = retainedDir.listFiles()?.filter { it.isFile } ?: return
        val now = System.currentTimeMillis()
        val expired = filesToClean(files, inFlightFiles, now, rawRetainHours)
        for (file in expired) {
            // Failures are ignored, and a file that survives is offered again on the next call.
            runCatching { file.delete() }
        }
    }

    companion object {
        @Volatile
        private var instance: StorageManager? = null
        fun get(context: Context): StorageManager =
            instance ?: synchronized(this) {
                // Double-checked locking on the volatile field means the first caller's context
                // fixes the directories and settings for the whole process.
                instance ?: StorageManager(context).also { instance = it }
            }

        /**
         * 从 SEG_*.mp4 文件名中解析纪元时间（毫秒）。
         * @return 正 Long（纪元 ≥ 1）或未知格式时返回 null。
         */
        fun parseSegmentEpochMs(fileName: String): Long? {
            if (!fileName.startsWith("SEG_") || !fileName.endsWith(".mp4")) return null
            // For example, "SEG_5000.mp4" gives 5000, while "SEG_abc.mp4" and "SEG_0.mp4" give
            // null.
            return fileName.removePrefix("SEG_").removeSuffix(".mp4").toLongOrNull()
                ?.takeIf { it > 0L }
        }

        /**
         * 筛选 candidates 中已过期且未被标记为处理中的文件（纯函数）。
         * 调用方负责真正的 delete()。
         */
        fun filesToClean(
            candidates: List<File>,
            inFlight: Set<String>,
            nowMs: Long,
            rawRetainHours: Double
        ): List<File> {
            // Negative hours clamp to 0, making the cutoff now. With now at 10,000,000 and 2
            // hours, the cutoff is 2,800,000, and only files modified strictly before it qualify.
            val cutoff = nowMs - (rawRetainHours.coerceAtLeast(0.0) * 3_600_000L).toLong()
            return candidates.filter { file ->
                file.lastModified() < cutoff && !inFlight.contains(file.absolutePath)
            }
        }
    }

    /**
     * 枚举 [retainedDir] 中的活动段，按纪元降序排列。格式错误的文件名
     * （非 `SEG_{epochMs}.mp4`）会被跳过。
     */
    fun retainedSegments(): List<RawSegment> {
        // The prefix filter drops most names early, and parsing then drops names without .mp4 or
        // with a non-positive epoch.
        return retainedDir.listFiles { f ->
            f.isFile && f.name.startsWith("SEG_")
        }?.mapNotNull { f ->
            val epochMs = parseSegmentEpochMs(f.name) ?: return@mapNotNull null
            RawSegment(f, epochMs, f.length())
        }?.sortedByDescending { it.startEpochMs } ?: emptyList()
    }

}
