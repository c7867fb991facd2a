/*
 * Builds an offline noise report for a time window from the stored events. generate keeps the
 * finished events that overlap the window and copies their clip files into a per-report clips
 * folder. It then writes report.html and report.json from that one event list and one Summary, and
 * zips the report directory. The steps must run in that order, because the zip packs whatever
 * files are in the directory at that moment. Instances come from a process-wide singleton built
 * from the application context and the other repositories' singletons.
 */
package com.torbevel.app.report

import android.content.Context
import android.os.Build
import android.util.Base64
import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.core.storage.StorageManager
import com.torbevel.app.ui.Fmt
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 分析报告文档生成器：输出 reports/report_id/ 下的 HTML/JSON/clips 与 reports/report_id.zip。
 * 严格离线：不发任何网络请求。
 */
class ReportGenerator private constructor(
    private val context: Context,
    private val storage: StorageManager,
    private val eventsRepo: EventsRepository,
    private val settingsRepo: SettingsRepository
) {

    /**
     * The JSON clip paths are built from CLIPS_DIR, but appendFileRow writes the same folder name
     * as a literal, so renaming the folder means changing both.
     */
    companion object {
        private const val HTML_NAME = "report.html"
        private const val JSON_NAME = "report.json"
        private const val CLIPS_DIR = "clips"

        /**
         * Volatile makes the instance written inside the lock visible to threads that read it in
         * get's unlocked fast path.
         */
        @Volatile
        private var instance: ReportGenerator? = null

        /**
         * Double-checked locking: the outer read skips the lock once the instance exists, and the
         * inner read stops two racing callers from each building one. Only the application context
         * is kept, so the singleton holds no Activity.
         */
        fun get(context: Context): ReportGenerator = instance ?: synchronized(this) {
            instance ?: ReportGenerator(
                context.applicationContext,
                StorageManager.get(context),
                EventsRepository.get(context),
                SettingsRepository.get(context)
            ).also { instance = it }
        }
    }

    /**
     * reportDir and zipFile are siblings under storage.reportsDir. eventCount and totalNoiseMs
     * describe the same filtered list that was written into the report.
     */
    data class Result(
        val reportDir: File,
        val zipFile: File,
        val eventCount: Int,
        val totalNoiseMs: Long
    )

    /**
     * 生成时段报告。
     * @param fromMs 起始时间
     * @param toMs 结束时间
     * @param onProgress 进度回调
     */
    suspend fun generate(
        fromMs: Long,
        toMs: Long,
        onProgress: (String) -> Unit = {}
    ): Result = withContext(Dispatchers.IO) {
        // Settings are read once, so the HTML and the JSON get the same location and dbOffset even
        // if the settings change during generation.
        val settings = settingsRepo.current
        // A blank label becomes the placeholder. For example, "  " trims to "" and is replaced by
        // "未设置".
        val location = settings.locationLabel.trim().ifEmpty { "未设置" }
        // This one timestamp feeds both the report id and the generated-at time, so the two always
        // agree.
        val now = System.currentTimeMillis()
        val reportId = Fmt.reportId(now)
        val reportDir = File(storage.reportsDir, reportId)
        val clipsDir = File(reportDir, CLIPS_DIR)
        // mkdirs also creates reportDir, because clipsDir is its child. The return value is not
        // checked.
        clipsDir.mkdirs()

        // An event overlaps when it starts before toMs and ends after fromMs, and both bounds are
        // exclusive. For a window of 1000..2000, an event at 500..1000 is dropped and one at
        // 500..1001 is kept. Pending events are excluded. Sorting by start makes the list rows,
        // the cards and the JSON events array share one order.
        val events = eventsRepo.current
            .filter { it.startTimeEpochMs < toMs && it.endTimeEpochMs > fromMs }
            .filter { !it.pending }
            .sortedBy { it.startTimeEpochMs }

        // 1) 复制各事件双份视频入 clips/
        events.forEachIndexed { i, e ->
            onProgress("复制视频（${i + 1}/${events.size}）…")
            // A missing clip is skipped without error. The report still lists it, and its size
            // column shows the missing-file text.
            copyIfExists(e.rawClipPath, clipsDir)
            copyIfExists(e.markedClipPath, clipsDir)
        }

        // 2) 生成 HTML
        onProgress("生成报告文档…")
        // The Summary is computed once and passed to both the HTML and the JSON builders, so their
        // statistics match.
        val summary = Summary(events)
        val dev = deviceInfo()
        File(reportDir, HTML_NAME).writeText(
            buildHtml(reportId, now, fromMs, toMs, location, settings.dbOffset, dev, events, summary),
            Charsets.UTF_8
        )

        // 3) 生成 JSON
        File(reportDir, JSON_NAME).writeText(
            buildJson(reportId, now, fromMs, toMs, location, settings.dbOffset, dev, events, summary),
            Charsets.UTF_8
        )

        // 4) 打包 ZIP
        onProgress("打包 ZIP…")
        // The zip sits beside reportDir, not inside it, so zipDir's walk never tries to pack the
        // file it is writing.
        val zipFile = File(storage.reportsDir, "$reportId.zip")
        // This must follow the HTML and JSON writes, because only files that already exist are
        // packed.
        zipDir(reportDir, zipFile)

        onProgress("完成")
        Result(reportDir, zipFile, events.size, summary.totalNoiseMs)
    }

    // ---------------- 设备信息 ----------------

    private data class DeviceInfo(val model: String, val os: String, val appVersion: String)

    /**
     * Brand and model are joined with a space, and the OS string carries both the release name and
     * the API level.
     */
    private fun deviceInfo(): DeviceInfo {
        val model = "${Build.BRAND} ${Build.MODEL}"
        val os = "Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）"
        /**
         * Both a null versionName and any lookup exception fall back to "未知".
         */
        val version = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "未知"
        } catch (e: Exception) { "未知" }
        return DeviceInfo(model, os, version)
    }

    // ---------------- 文件工具 ----------------

    private fun copyIfExists(path: String, clipsDir: File) {
        // An empty path means the event has no such clip, so there is nothing to copy.
        if (path.isEmpty()) return
        val src = File(path)
        if (!src.isFile) return
        // Only the file name is kept. If two clips share a name, the first copy stays and the
        // second is not copied.
        val dst = File(clipsDir, src.name)
        if (!dst.exists()) {
            src.copyTo(dst, overwrite = false)
        }
    }

    /**
     * Entries are sorted by path so the archive order is the same each time. Each entry name is
     * prefixed with the directory name, so unzipping yields a folder named after the report id.
     */
    private fun zipDir(dir: File, outFile: File) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(outFile))).use { zos ->
            dir.walkTopDown()
                .filter { it.isFile }
                .sortedBy { it.path }
                .forEach { f ->
                    val rel = dir.name + "/" + f.relativeTo(dir).path
                    // The relative path uses the platform separator, which is '/' on Android,
                    // matching the separator zip entry names use.
                    zos.putNextEntry(ZipEntry(rel))
                    f.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
        }
    }

    // ---------------- 时段统计摘要 ----------------

    private class Summary(events: List<NoiseEvent>) {
        /**
         * Negative durations are clamped to 0 so they cannot lower the total. Overlapping events
         * are summed, not merged: 0..10s plus 5..15s gives 20s.
         */
        val totalNoiseMs: Long = events.sumOf { (it.endTimeEpochMs - it.startTimeEpochMs).coerceAtLeast(0) }
        /**
         * The sort is stable, so events with equal peaks keep their start-time order.
         */
        val top5: List<NoiseEvent> = events.sortedByDescending { it.peakDb }.take(5)
        /**
         * This is null when there are no events. The HTML then shows "—" and the JSON writes an
         * explicit null.
         */
        val peakTopDb: Double? = events.maxOfOrNull { it.peakDb }

        /** 覆盖天数：事件起始时刻落在不同自然日的数量。 */
        val coveredDays: Int = run {
            // Calendar uses the device's default time zone, so day and hour boundaries follow that
            // zone.
            val cal = Calendar.getInstance()
            events.map {
                cal.timeInMillis = it.startTimeEpochMs
                // DAY_OF_YEAR is at most 366, so the keys never collide. Year Y gives Y*366+1 up
                // to Y*366+366, and the next year starts at Y*366+367.
                cal.get(Calendar.YEAR) * 366 + cal.get(Calendar.DAY_OF_YEAR)
            }.distinct().size
        }

        /** 类型分布：(标签, 数量)，按数量降序、标签名升序。未标注的事件不计入。 */
        val tagCounts: List<Pair<String, Int>> = events
            .map { it.tag.trim() }
            .filter { it.isNotEmpty() }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key to it.value }

        /** 24 小时分布：按事件起始时刻所在小时统计起数（index 0..23）。 */
        val hourly: IntArray = IntArray(24).also { h ->
            val cal = Calendar.getInstance()
            // HOUR_OF_DAY is always 0..23, so the index stays within the array of 24.
            events.forEach {
                cal.timeInMillis = it.startTimeEpochMs
                h[cal.get(Calendar.HOUR_OF_DAY)]++
            }
        }
    }

    // ---------------- HTML 生成 ----------------

    private fun buildHtml(
        reportId: String,
        generatedAtMs: Long,
        fromMs: Long,
        toMs: Long,
        location: String,
        dbOffset: Int,
        dev: DeviceInfo,
        events: List<NoiseEvent>,
        s: Summary
    ): String {
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html>\n<html lang=\"zh-CN\">\n<head>\n")
        sb.append("<meta charset=\"utf-8\">\n")
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
        // reportId is appended without escaping, unlike the location and device fields.
        sb.append("<title>噪声收集报告 ").append(reportId).append("</title>\n")
        sb.append(CSS)
        sb.append("</head>\n<body>\n")

        // 封面：品牌标题区
        sb.append("<div class=\"cover\">\n")
        sb.append("<div class=\"cover-brand\">噪声取证</div>\n")
        sb.append("<h1 class=\"cover-title\">噪声收集报告</h1>\n")
        // The location is free text from settings, so it is escaped before going into the HTML.
        sb.append("<p class=\"cover-sub\">")
            .append(esc(Fmt.dateTime(fromMs))).append(" 至 ").append(esc(Fmt.dateTime(toMs)))
            .append(" · ").append(esc(location)).append("</p>\n")
        // 关键数字卡片
        sb.append("<div class=\"stats\">")
        appendStat(sb, events.size.toString(), "事件数")
        appendStat(sb, Fmt.duration(s.totalNoiseMs), "累计时长")
        // The card shows "—" when there are no events, because peakTopDb is null.
        appendStat(sb, s.peakTopDb?.let { fmtDb(it) } ?: "—", "最高峰值 dB（估算）")
        appendStat(sb, s.coveredDays.toString(), "覆盖天数")
        sb.append("</div>\n")
        // 报告元信息表
        sb.append("<table class=\"meta\">")
        appendMetaRow(sb, "报告编号", reportId)
        appendMetaRow(sb, "生成时间", Fmt.dateTime(generatedAtMs))
        appendMetaRow(sb, "统计时间段", "${Fmt.dateTime(fromMs)} 至 ${Fmt.dateTime(toMs)}")
        // appendMetaRow does not escape, so user-sourced values are escaped here. The formatted
        // dates in the rows above are passed as they are.
        appendMetaRow(sb, "记录地点", esc(location))
        appendMetaRow(sb, "设备型号", esc(dev.model))
        appendMetaRow(sb, "操作系统", esc(dev.os))
        appendMetaRow(sb, "App 版本", esc(dev.appVersion))
        sb.append("</table>\n")
        sb.append("</div>\n") // cover end
        sb.append("<div class=\"pagebreak\"></div>\n")

        // 第一部分：汇总
        sb.append("<h2>一、汇总</h2>\n")
        // This sentence repeats the same count and total that appear in the stat cards.
        sb.append("<p>统计时段内共检出噪声事件 <b>").append(events.size)
            .append("</b> 起，噪声累计时长 <b>").append(esc(Fmt.duration(s.totalNoiseMs)))
            .append("</b>。</p>\n")
        sb.append("<h3>事件时间清单</h3>\n")
        if (events.isEmpty()) {
            sb.append("<p class=\"kv\">统计时段内无事件。</p>\n")
        } else {
            sb.append("<table><thead><tr><th>序号</th><th>开始时间</th><th>时长</th>")
                .append("<th>峰值dB</th><th>类型</th></tr></thead>\n<tbody>")
            // The row number i+1 matches the "事件 n" numbering of the detail cards, since both
            // iterate the same sorted list.
            events.forEachIndexed { i, e ->
                sb.append("<tr><td>").append(i + 1).append("</td><td>")
                    .append(Fmt.dateTime(e.startTimeEpochMs)).append("</td><td>")
                    .append(esc(Fmt.duration(e.endTimeEpochMs - e.startTimeEpochMs)))
                    .append("</td><td>").append(fmtDb(e.peakDb)).append("</td><td>")
                    .append(escTag(e.tag)).append("</td></tr>")
            }
            sb.append("</tbody></table>\n")
        }
        // 类型分布
        if (s.tagCounts.isNotEmpty()) {
            sb.append("<h3>类型分布</h3>\n")
            sb.append("<table><thead><tr><th>标签</th><th>次数</th><th>占比</th></tr></thead>\n<tbody>")
            for ((tag, count) in s.tagCounts) {
                // The percentage is taken over all events, untagged ones included, so the column
                // can total under 100%. With 10 events and 3 tagged A, the row shows 30.0%.
                // events.size is nonzero here, because a non-empty tagCounts implies at least one
                // event.
                val pct = String.format(Locale.CHINA, "%.1f%%", count * 100.0 / events.size)
                sb.append("<tr><td>").append(esc(tag)).append("</td><td>")
                    .append(count).append("</td><td>").append(pct).append("</td></tr>")
            }
            sb.append("</tbody></table>\n")
        }
        // 峰值 Top5
        sb.append("<h3>峰值 Top5</h3>\n")
        // top5 is empty only when there are no events, so this repeats the empty-list message.
        if (s.top5.isEmpty()) {
            sb.append("<p class=\"kv\">统计时段内无事件。</p>\n")
        } else {
            sb.append("<table><thead><tr><th>排名</th><th>开始时间</th><th>时长</th><th>峰值dB</th></tr></thead>\n<tbody>")
            s.top5.forEachIndexed { i, e ->
                sb.append("<tr><td>").append(i + 1).append("</td><td>")
                    .append(Fmt.dateTime(e.startTimeEpochMs)).append("</td><td>")
                    .append(esc(Fmt.duration(e.endTimeEpochMs - e.startTimeEpochMs)))
                    .append("</td><td>").append(fmtDb(e.peakDb)).append("</td></tr>")
            }
            sb.append("</tbody></table>\n")
        }
        // 24 小时分布条带图（纯 CSS）
        sb.append("<h3>24 小时分布（按事件起始时刻统计）</h3>\n")
        sb.append("<div class=\"chart\"><div class=\"bars\">")
        // The floor of 1 keeps the division below defined when every hour is zero.
        val maxCount = s.hourly.max().coerceAtLeast(1)
        for (h in 0..23) {
            val c = s.hourly[h]
            // Bars scale to the busiest hour, and any nonzero hour gets at least 4% height. With a
            // maximum of 50, a count of 1 gives 2, which is raised to 4.
            val pct = if (c == 0) 0 else (c * 100 / maxCount).coerceIn(4, 100)
            sb.append("<div class=\"bar\" style=\"height:").append(pct)
                .append("%\" title=\"").append(h).append("时：").append(c).append(" 起\"></div>")
        }
        sb.append("</div><div class=\"bar-labels\">")
        for (h in 0..23) {
            // Only every third hour gets a visible label, but empty spans keep all 24 label slots
            // aligned under the bars.
            val label = if (h % 3 == 0) "<span>$h</span>" else "<span></span>"
            sb.append(label)
        }
        sb.append("</div></div>\n")

        // 第二部分：事件明细
        sb.append("<h2>二、事件明细（共 ").append(events.size).append(" 起）</h2>\n")
        if (events.isEmpty()) {
            sb.append("<p class=\"kv\">统计时段内无噪声事件。</p>\n")
        } else {
            // The card number is 1-based so it matches the list above.
            events.forEachIndexed { i, e -> appendEventCard(sb, i + 1, e) }
        }

        // 第三部分：附录
        sb.append("<h2>三、附录</h2>\n")
        sb.append("<div class=\"appendix\">\n")
        // The appendix states the dbOffset that was in effect, so readers can see what calibration
        // lay behind the figures.
        sb.append("<p><b>分贝说明：</b>本报告分贝值为手机麦克风估算值")
            .append("（校准偏移 ").append(dbOffset).append(" dB），非法定计量器具测量结果，")
            .append("仅供维权参考；正式投诉建议联系物业/居委会/公安机关")
            .append("（治安管理处罚法第 58 条）或生态环境部门，必要时申请公证或专业机构检测。</p>\n")
        sb.append("<p><b>免责声明：</b>本报告仅为个人噪声记录的自动整理结果，供记录者自我查看与管理提醒之用，")
            .append("不构成法定证据，不应直接作为证据提交给办案机关；正式维权请依法定程序进行")
            .append("（如申请公证保全、委托专业机构检测、通过物业/居委会/公安机关等渠道处理）。</p>\n")
        // This text points readers to the hashes printed in each card and the clips folder written
        // by generate.
        sb.append("<p><b>完整性校验：</b>每个事件均保留「原始版」与「水印版」两个视频文件（见报告目录 clips/ 下），")
            .append("其 SHA-256 摘要见各事件明细，可用任意哈希校验工具复核文件是否被篡改。</p>\n")
        sb.append("</div>\n")

        sb.append("<p class=\"kv\">本报告由「噪声取证」App 自动生成于 ")
            .append(Fmt.dateTime(generatedAtMs)).append("。</p>\n")
        sb.append("</body>\n</html>\n")
        return sb.toString()
    }

    /**
     * Values are written without escaping. Callers pass formatted numbers and fixed labels.
     */
    private fun appendStat(sb: StringBuilder, value: String, label: String) {
        sb.append("<div class=\"stat\"><div class=\"stat-value\">").append(value)
            .append("</div><div class=\"stat-label\">").append(label).append("</div></div>")
    }

    /**
     * v is written raw, so callers must escape any user-sourced value themselves.
     */
    private fun appendMetaRow(sb: StringBuilder, k: String, v: String) {
        sb.append("<tr><td>").append(k).append("</td><td>").append(v).append("</td></tr>")
    }

    /**
     * A blank tag shows as "—". Otherwise the tag is trimmed and escaped, as in the tag
     * distribution table.
     */
    private fun escTag(tag: String): String =
        if (tag.isBlank()) "—" else esc(tag.trim())

    private fun appendEventCard(sb: StringBuilder, idx: Int, e: NoiseEvent) {
        val dur = e.endTimeEpochMs - e.startTimeEpochMs
        sb.append("<div class=\"card\">\n")
        sb.append("<h3>事件 ").append(idx).append("</h3>\n")
        // The tag badge appears only for tagged events.
        if (e.tag.isNotBlank()) {
            sb.append("<p><span class=\"tag\">").append(esc(e.tag.trim())).append("</span></p>\n")
        }
        sb.append("<p><b>").append(Fmt.dateTime(e.startTimeEpochMs)).append("（")
            .append(Fmt.dayOfWeek(e.startTimeEpochMs)).append("）</b> 至 ")
            .append(Fmt.dateTime(e.endTimeEpochMs)).append("</p>\n")
        sb.append("<p>时长 ").append(esc(Fmt.duration(dur))).append("｜峰值 ")
            .append(fmtDb(e.peakDb)).append("（估算）｜均值 ")
            .append(fmtDb(e.avgDb)).append("（估算）</p>\n")
        // Embedding the thumbnail as base64 keeps report.html self-contained, with no separate
        // image file in the report directory. The MIME type is always declared as jpeg.
        val thumb = thumbDataUrl(e.thumbnailPath)
        if (thumb != null) {
            sb.append("<img src=\"").append(thumb).append("\" alt=\"事件 ").append(idx)
                .append(" 缩略图\">\n")
        } else {
            sb.append("<p class=\"kv\">（缩略图缺失）</p>\n")
        }
        // The note is escaped but not trimmed. A whitespace-only note counts as blank and shows
        // "（无）".
        sb.append("<p><b>备注：</b>").append(if (e.note.isBlank()) "（无）" else esc(e.note)).append("</p>\n")
        sb.append("<table><thead><tr><th>版本</th><th>文件</th><th>大小</th></tr></thead>\n<tbody>")
        appendFileRow(sb, "水印版（含时间/分贝/地点水印）", e.markedClipPath)
        appendFileRow(sb, "原始版（无损截取）", e.rawClipPath)
        sb.append("</tbody></table>\n")
        // The hash strings are written raw, and the sha CSS class breaks them across lines.
        sb.append("<p class=\"sha\">水印版 SHA-256：<br>").append(e.markedSha256)
            .append("<br>原始版 SHA-256：<br>").append(e.rawSha256).append("</p>\n")
        sb.append("</div>\n")
    }

    /**
     * The name comes from the event's original path, matching the name copyIfExists used in
     * clips/. The size is read from the original file, not from the copy.
     */
    private fun appendFileRow(sb: StringBuilder, label: String, path: String) {
        val f = File(path)
        sb.append("<tr><td>").append(label).append("</td><td>clips/").append(f.name)
            .append("</td><td>").append(if (f.isFile) Fmt.bytes(f.length()) else "文件缺失")
            .append("</td></tr>")
    }

    /**
     * A null path, a missing file or any read failure all return null, and the card then shows the
     * missing-thumbnail text.
     */
    private fun thumbDataUrl(path: String?): String? {
        if (path == null) return null
        return try {
            val f = File(path)
            if (!f.isFile) return null
            val bytes = f.readBytes()
            "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped a second time. Single quotes are left as they are, and the attributes built here use
     * double quotes.
     */
    private fun esc(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

    /**
     * Locale.CHINA fixes the decimal point and one decimal place. For example, 72.349 becomes
     * "72.3".
     */
    private fun fmtDb(v: Double): String = String.format(Locale.CHINA, "%.1f", v)

    // ---------------- JSON 生成 ----------------

    private fun buildJson(
        reportId: String,
        generatedAtMs: Long,
        fromMs: Long,
        toMs: Long,
        location: String,
        dbOffset: Int,
        dev: DeviceInfo,
        events: List<NoiseEvent>,
        s: Summary
    ): String {
        // The JSON holds both raw epoch milliseconds and formatted text for each time, so tools
        // can use either one.
        val root = JSONObject()
        root.put("reportId", reportId)
        root.put("generatedAtMs", generatedAtMs)
        root.put("generatedAt", Fmt.dateTime(generatedAtMs))
        root.put("location", location)
        root.put("dbOffset", dbOffset)
        root.put("period", JSONObject()
            .put("fromMs", fromMs).put("toMs", toMs)
            .put("from", Fmt.dateTime(fromMs)).put("to", Fmt.dateTime(toMs))
        )
        root.put("device", JSONObject()
            .put("model", dev.model).put("androidVersion", dev.os).put("appVersion", dev.appVersion)
        )
        // JSONObject.NULL keeps the peakTopDb key present when there are no events, rather than
        // omitting it.
        root.put("summary", JSONObject()
            .put("eventCount", events.size)
            .put("totalNoiseMs", s.totalNoiseMs)
            .put("totalNoiseText", Fmt.duration(s.totalNoiseMs))
            .put("peakTopDb", s.peakTopDb ?: JSONObject.NULL)
            .put("coveredDays", s.coveredDays)
            .put("peakTop5", JSONArray(s.top5.map { eventJson(it) }))
        )
        root.put("tagDistribution", JSONArray().apply {
            for ((tag, count) in s.tagCounts) {
                put(JSONObject()
                    .put("tag", tag)
                    .put("count", count)
                    .put("ratio", String.format(Locale.CHINA, "%.4f", count.toDouble() / events.size)))
            }
        })
        // All 24 hours are written, including hours with a count of zero, so each array index
        // equals its hour.
        root.put("hourlyDistribution", JSONArray().apply {
            for (h in 0..23) put(JSONObject().put("hour", h).put("count", s.hourly[h]))
        })
        root.put("events", JSONArray(events.map { eventJson(it) }))
        // The indent of 2 makes the file readable. It does not change the data.
        return root.toString(2)
    }

    /**
     * Clip file fields hold paths relative to the report directory. hasThumbnail is true only when
     * a path is set and names an existing file.
     */
    private fun eventJson(e: NoiseEvent): JSONObject = JSONObject()
        .put("id", e.id)
        .put("segmentId", e.segmentId)
        .put("startTimeEpochMs", e.startTimeEpochMs)
        .put("endTimeEpochMs", e.endTimeEpochMs)
        .put("startTime", Fmt.dateTime(e.startTimeEpochMs))
        .put("endTime", Fmt.dateTime(e.endTimeEpochMs))
        .put("dayOfWeek", Fmt.dayOfWeek(e.startTimeEpochMs))
        .put("durationMs", e.endTimeEpochMs - e.startTimeEpochMs)
        .put("peakDb", e.peakDb)
        .put("avgDb", e.avgDb)
        .put("note", e.note)
        .put("tag", e.tag)
        .put("rawClipFile", "$CLIPS_DIR/" + File(e.rawClipPath).name)
        .put("markedClipFile", "$CLIPS_DIR/" + File(e.markedClipPath).name)
        .put("rawClipBytes", fileSizeOf(e.rawClipPath))
        .put("markedClipBytes", fileSizeOf(e.markedClipPath))
        .put("rawSha256", e.rawSha256)
        .put("markedSha256", e.markedSha256)
        .put("hasThumbnail", e.thumbnailPath?.let { File(it).isFile } ?: false)

    /**
     * A missing file reports 0, the same as an empty one, so the JSON cannot tell the two apart.
     */
    private fun fileSizeOf(path: String): Long {
        val f = File(path)
        return if (f.isFile) f.length() else 0L
    }

    /**
     * The page and print rules lay the report out for A4 printing. The .bars container's fixed
     * height is what the percentage heights of each bar are relative to.
     */
    private val CSS = """<style>
@page{size:A4;margin:12mm;}
body{font-family:-apple-system,'PingFang SC','Microsoft YaHei',sans-serif;margin:20px;color:#1b1f27;background:#fff;}
.cover{border:1px solid #dfe5ee;border-radius:12px;padding:26px 22px 20px;background:linear-gradient(180deg,#f5f8ff,#ffffff);}
.cover-brand{font-size:13px;color:#3f6fb5;letter-spacing:6px;font-weight:600;}
h1.cover-title{font-size:34px;font-weight:700;letter-spacing:3px;margin:10px 0 4px;border:none;padding:0;color:#16233c;}
.cover-sub{font-size:14px;color:#55627a;margin:0 0 18px;}
.stats{display:flex;gap:10px;margin:0 0 16px;}
.stat{flex:1;border:1px solid #dbe3ee;border-radius:10px;padding:14px 8px;text-align:center;background:#fbfcff;}
.stat-value{font-size:24px;font-weight:700;color:#1c3d7c;line-height:1.25;font-variant-numeric:tabular-nums;word-break:break-all;}
.stat-label{font-size:12px;color:#6b7690;margin-top:6px;}
.pagebreak{page-break-after:always;}
h1{font-size:22px;border-bottom:2px solid #333;padding-bottom:8px;margin-bottom:12px;}
h2{font-size:18px;margin:28px 0 10px;border-left:4px solid #3f6fb5;padding-left:10px;color:#16233c;page-break-after:avoid;}
h3{font-size:15px;margin:16px 0 6px;color:#2a3446;page-break-after:avoid;}
table{border-collapse:collapse;width:100%;margin:8px 0;page-break-inside:avoid;}
th,td{border:1px solid #b8c2d2;padding:6px 9px;font-size:13px;text-align:left;}
th{background:#eef2f8;font-weight:600;color:#26314a;}
tbody tr:nth-child(even){background:#f6f9fc;}
table.meta td:first-child{width:110px;color:#555;background:#fafafa;}
p{font-size:14px;line-height:1.7;margin:6px 0;}
.kv{color:#666;font-size:12px;}
.sha{font-family:monospace;font-size:11px;word-break:break-all;color:#555;}
.card{border:1px solid #c9d2e0;border-radius:10px;padding:12px 14px;margin:14px 0;page-break-inside:avoid;box-shadow:0 1px 6px rgba(16,42,84,.10);}
.card h3{margin:0 0 4px;}
.card img{max-width:100%;max-height:360px;border:1px solid #ddd;border-radius:4px;display:block;margin:6px 0;}
.tag{display:inline-block;background:#eef4ff;border:1px solid #c9daf5;color:#2c5aa8;border-radius:999px;padding:2px 12px;font-size:12px;}
.chart{margin:10px 0;}
.bars{display:flex;align-items:flex-end;height:110px;gap:2px;}
.bar{background:#3f6fb5;flex:1;border-radius:2px 2px 0 0;}
.bar-labels{display:flex;gap:2px;}
.bar-labels span{flex:1;text-align:center;font-size:9px;color:#777;}
.appendix{background:#f6f6f6;border-left:4px solid #888;padding:10px 14px;margin-top:12px;}
@media print{
body{margin:0;}
.cover{background:#fff;border-color:#bbb;}
.card{box-shadow:none;border:1px solid #999;}
h2{margin-top:20px;}
}
</style>
""".trimIndent() + "\n"
}
