/*
 * Renders one noise event onto a fixed 1080×1500 bitmap and saves it to the gallery as a JPEG
 * through GalleryImageSaver, returning the resulting Uri wrapped in a Result. generate runs on the
 * Default dispatcher: it allocates the bitmap, has drawCard paint it, names the file from the
 * event start time, and recycles the bitmap whether saving succeeds or fails. drawCard first fixes
 * the footer positions working up from the bottom edge, then lays out the title, thumbnail and
 * info panel from the top down. The thumbnail height is whatever space remains once the panel's
 * text-measured height is reserved. The remaining helpers wrap text by pixel width, format times,
 * durations and dB values, choose a colour per dB level, and decode a downsampled thumbnail.
 */
package com.torbevel.app.core.evidence

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.util.Log

import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.storage.GalleryImageSaver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 证据卡片。
 *
 * 用 Canvas 把事件数据（+ 可选地点 + 真实缩略图）绘制成 JPEG 保存到相册。
 * 每条证据卡片底部附带应用版本号和生成说明，明确标注"分贝为手机估算值，
 * 非法定计量结果"。
 */
object EvidenceCardExporter {

    private const val TAG = "EvidenceCardExporter"

    /**
     * The right edge 1024f used throughout drawCard is W minus PAD, which gives equal 56px side
     * margins.
     */
    private const val W = 1080
    private const val H = 1500

    // 配色
    private const val BG = 0xFF0B1220.toInt()
    private const val PANEL_BG = 0xFF101A2E.toInt()
    private const val PANEL_STROKE = 0xFF223052.toInt()
    private const val TEXT_PRIMARY = 0xFFEDF2FB.toInt()
    private const val TEXT_SECOND = 0xFF93A1B8.toInt()
    private const val TEXT_FAINT = 0xFF66748C.toInt()
    private const val ACCENT_CYAN = 0xFF22D3EE.toInt()
    private const val ACCENT_PURPLE = 0xFFA78BFA.toInt()
    private const val DB_GREEN = 0xFF34D399.toInt()
    private const val DB_AMBER = 0xFFFBBF24.toInt()
    private const val DB_RED = 0xFFF87171.toInt()

    // 布局
    private const val PAD = 56f            // 左右外边距
    private const val PANEL_PAD = 32f      // 信息面板内边距
    private const val LABEL_W = 260f       // 信息行标签列宽
    private const val ROW_GAP = 22f        // 行间距
    private const val CORNER = 24f

    /**
     * Locale.US keeps the file name digits ASCII. Each use gets its own formatter, because
     * SimpleDateFormat is not thread-safe and cards may be generated concurrently.
     */
    private val fileNameFmt get() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    /**
     * The yyyy-MM-dd prefix makes the first 10 characters the date and the last 8 the time, which
     * timeRangeText relies on; like fileNameFmt, each access builds a new formatter.
     */
    private val dateTimeFmt: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    private val dayOfWeekFmt: SimpleDateFormat
        get() = SimpleDateFormat("EEE", Locale.CHINA)

    /**
     * 生成证据卡片 JPEG 并保存到相册。
     * @return 相册图片 URI（Success）或异常（Failure）。
     */
    suspend fun generate(
        context: Context,
        event: NoiseEvent,
        location: String,
        appVersion: String
    ): Result<Uri> = withContext(Dispatchers.Default) {
        runCatching {
            val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            // saveToGallery has to finish with the bitmap before returning, because the finally
            // block recycles it immediately afterwards, on success or on error.
            try {
                drawCard(Canvas(bitmap), event, location, appVersion)
                // The name depends only on the event start time to the second, so it is the same
                // each time the same event is exported.
                val name = "证据卡_${fileNameFmt.format(Date(event.startTimeEpochMs))}.jpg"
                GalleryImageSaver.saveToGallery(context.applicationContext, bitmap, name)
            } finally {
                bitmap.recycle()
            }
        }.onFailure { Log.e(TAG, "证据卡生成失败: ${event.id}: ${it.message}", it) }
    }

    private fun drawCard(c: Canvas, event: NoiseEvent, location: String, appVersion: String) {
        c.drawColor(BG)

        // -------- 页脚布局（自底向上）：免责声明 → 说明文字 → 分割线 --------
        val disclaimerPaint = paint(TEXT_FAINT, 26f)    // 第 2 行：法定计量免责
        val dateLinePaint = paint(TEXT_SECOND, 28f)     // 第 1 行：版本号 + 生成日期

        // The footer is laid out bottom-up. descent is positive, so this baseline leaves the
        // disclaimer's descenders 56px above the bottom. ascent is negative, so disclaimerBaseY +
        // ascent is the disclaimer's top edge; subtracting the 26px gap and the date line's
        // descent gives that line's baseline.
        val disclaimerBaseY = H - 56f - disclaimerPaint.descent()          // 距底 56px
        val dateLineBaseY = disclaimerBaseY + disclaimerPaint.ascent() - 26f - dateLinePaint.descent()
        val dividerY = dateLineBaseY + dateLinePaint.ascent() - 28f        // 分割线在两行文字上方
        // imageBottom is the lowest y the thumbnail and panel are sized to reach.
        val imageBottom = dividerY - 30f                                   // 内容区（缩略图 + 信息面板）底边

        var y = 56f

        // -------- 标题 --------
        val titlePaint = paint(TEXT_PRIMARY, 58f, bold = true)
        // Subtracting the negative ascent moves the baseline down so the top of the title text
        // sits at y = 56.
        y -= titlePaint.ascent()
        c.drawText("噪声取证 · 证据卡", PAD, y, titlePaint)
        y += titlePaint.descent() + 28f

        // 标题下的渐变强调条
        val bar = Paint(Paint.ANTI_ALIAS_FLAG)
        bar.shader = LinearGradient(
            0f, 0f, 300f, 0f, ACCENT_CYAN, ACCENT_PURPLE, Shader.TileMode.CLAMP
        )
        c.drawRect(PAD, y, PAD + 300f, y + 8f, bar)
        y += 42f

        // -------- 信息面板（高度按文字内容计算） --------
        val labelPaint = paint(TEXT_SECOND, 30f)
        val valuePaint = paint(TEXT_PRIMARY, 38f, bold = true)
        val sha256Paint = paint(TEXT_SECOND, 26f, mono = true)

        // 面板右沿 1024，值区宽度 = 1024 - (PAD + PANEL_PAD + LABEL_W + PANEL_PAD)
        val valueMaxW = 1024f - (PAD + PANEL_PAD + LABEL_W + PANEL_PAD)

        // 峰值行按颜色分段绘制：coloredPrefix 部分用分贝对应的颜色
        val peakColor = dbColor(event.peakDb)
        // For example, peakDb 72.0 gives the prefix "72.0 dB", which is drawn red because it is
        // above 65.
        val peakPrefix = "${fmt1(event.peakDb)} dB"
        val avgText = " / ${fmt1(event.avgDb)} dB（估算值）"

        /** 信息行：label 是左侧的项名，lines 是右侧多行值。 */
        data class Row(val label: String, val lines: List<LineSpec>)

        // Only the time and location values are wrapped; the other rows are single LineSpecs. Each
        // row ends up with at least one line, because wrap never returns an empty list.
        val rows = listOf(
            Row("检测时间", wrap(valuePaint, timeRangeText(event), valueMaxW).map { LineSpec(it, valuePaint) }),
            Row("持续时长", listOf(LineSpec(durationText(event), valuePaint))),
            Row("峰值 / 均值", listOf(LineSpec(peakPrefix + avgText, valuePaint, coloredPrefix = peakPrefix))),
            Row("地点", wrap(valuePaint, location.ifBlank { "未设置" }, valueMaxW).map { LineSpec(it, valuePaint) }),
            Row("事件编号", listOf(LineSpec(event.id, paint(TEXT_PRIMARY, 28f, mono = true)))),
        )

        val shaLines = wrap(sha256Paint, event.rawSha256.ifBlank { "（缺失）" }, valueMaxW)
        val multiLineRowsHeight = rows.sumOf { it.lines.sumOf { ln -> ln.lineHeight().toDouble() } }.toFloat()
        val shaHeight = shaLines.size * (sha256Paint.descent() - sha256Paint.ascent())

        // Each row adds one ROW_GAP, including the last, and that last gap separates the rows from
        // the SHA-256 block. The row line heights here must match how the drawing loop below
        // advances y.
        val panelH = PANEL_PAD * 2 + multiLineRowsHeight + (rows.size * ROW_GAP) + shaHeight

        // -------- 缩略图（按剩余空间 clamp 到 240–560） --------
        val thumbTop = y
        // The 36px here is the same gap that is placed between the thumbnail and the panel further
        // down.
        val thumbBottomLimit = imageBottom - 36f - panelH
        val availableH = thumbBottomLimit - thumbTop

        // If 700px were available, the box would be 560px and space would be left over above the
        // footer. If only 150px were available, the box would be 240px and the panel would extend
        // below imageBottom.
        val thumbH = availableH.coerceIn(240f, 560f)
        val thumbBox = RectF(PAD, thumbTop, 1024f, thumbTop + thumbH)

        roundPanel(c, thumbBox)
        // The box size is passed as the decode target, so the sampling step never shrinks the
        // image below the box.
        val thumb = decodeThumb(event.thumbnailPath, thumbBox.width().toInt(), thumbBox.height().toInt())
        if (thumb != null) {
            // fitCenter：保比例放入框内
            val scale = minOf(thumbBox.width() / thumb.width, thumbBox.height() / thumb.height)
            val dw = thumb.width * scale
            val dh = thumb.height * scale
            val dst = RectF(
                thumbBox.centerX() - dw / 2f, thumbBox.centerY() - dh / 2f,
                thumbBox.centerX() + dw / 2f, thumbBox.centerY() + dh / 2f
            )
            val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
            c.drawBitmap(thumb, null, dst, bp)
            // The decoded thumbnail belongs only to this call, so it is released as soon as it has
            // been drawn.
            thumb.recycle()
        } else {
            // 无缩略图：虚线占位框
            val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 3f; color = PANEL_STROKE
                pathEffect = DashPathEffect(floatArrayOf(24f, 18f), 0f)
            }
            c.drawRoundRect(RectF(thumbBox).apply { inset(20f, 20f) }, CORNER, CORNER, dash)
            val ph = paint(TEXT_SECOND, 40f, center = true)
            // Offsetting by half of (ascent + descent) centres the glyphs vertically; the
            // CENTER-aligned paint centres them horizontally on centerX.
            c.drawText("无缩略图", thumbBox.centerX(), thumbBox.centerY() - (ph.ascent() + ph.descent()) / 2f, ph)
        }

        val panelTop = thumbBox.bottom + 36f
        val panel = RectF(PAD, panelTop, 1024f, panelTop + panelH)
        roundPanel(c, panel)

        // 渲染所有 Row 记录
        val labelX = PAD + PANEL_PAD
        val valueX = labelX + LABEL_W
        var rowY = panel.top + PANEL_PAD

        for (row in rows) {
            var currentY = rowY
            for (ln in row.lines) {
                // Each line advances by −ascent to reach its baseline and then by descent, so the
                // line pitch equals the lineHeight() value used in panelH.
                currentY += -ln.paint.ascent()
                if (ln.coloredPrefix != null) {
                    // The prefix is drawn with a recoloured copy of the paint. The remainder
                    // starts at the prefix's measured width, so "72.0 dB" in red is followed by "
                    // / 55.0 dB（估算值）" in the normal colour.
                    c.drawText(ln.coloredPrefix, valueX, currentY, ln.paintWith(peakColor))
                    c.drawText(
                        ln.text.removePrefix(ln.coloredPrefix),
                        valueX + ln.paint.measureText(ln.coloredPrefix),
                        currentY, ln.paint
                    )
                } else {
                    c.drawText(ln.text, valueX, currentY, ln.paint)
                }
                currentY += ln.paint.descent()
            }
            // 标签与多行值的首行对齐
            c.drawText(row.label, labelX, rowY - row.lines.first().paint.ascent(), labelPaint)
            rowY = currentY + ROW_GAP
        }

        // SHA-256 哈希
        val shaBaseLabelY = rowY - sha256Paint.ascent()
        c.drawText("原始版 SHA-256", labelX, shaBaseLabelY, labelPaint)

        var shaRowY = rowY
        for (ln in shaLines) {
            shaRowY += -sha256Paint.ascent()
            c.drawText(ln, valueX, shaRowY, sha256Paint)
            shaRowY += sha256Paint.descent()
        }

        // -------- 页脚（两行文字 + 分割线，不重叠） --------
        val genDate = dateTimeFmt.format(Date(System.currentTimeMillis()))
        // 第 2 行（贴近底边）：法定计量免责
        c.drawText(
            "分贝为手机估算值，非法定计量结果",
            PAD, disclaimerBaseY, disclaimerPaint
        )
        // 第 1 行：版本号 + 生成日期（与第 2 行留 ~26px 间距）
        c.drawText(
            "噪声取证 v$appVersion · 生成于 $genDate",
            PAD, dateLineBaseY, dateLinePaint
        )
        // 分割线（在两行说明文字上方）
        val linePaint = Paint().apply { color = PANEL_STROKE }
        c.drawRect(PAD, dividerY, 1024f, dividerY + 2f, linePaint)
    }

    // -------- 辅助结构 --------
    private class LineSpec(
        val text: String,
        val paint: Paint,
        /** 若非空，该行以此前缀按颜色分段绘制 */
        val coloredPrefix: String? = null
    ) {
        /**
         * Copying the paint leaves the shared value paint's colour unchanged for the text that
         * follows.
         */
        fun paintWith(color: Int): Paint = Paint(paint).apply { this.color = color }
        fun lineHeight(): Float = paint.descent() - paint.ascent()
    }

    // -------- 辅助 --------
    private fun paint(
        color: Int,
        size: Float,
        bold: Boolean = false,
        mono: Boolean = false,
        center: Boolean = false
    ): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        // When both mono and bold are set, mono takes precedence.
        typeface = when {
            mono -> Typeface.MONOSPACE
            bold -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            else -> Typeface.DEFAULT
        }
        if (center) textAlign = Paint.Align.CENTER
    }

    /** 按最大像素宽度逐字折行（不依赖标点，适合路径/哈希/中文混合） */
    private fun wrap(p: Paint, text: String, maxWidth: Float): List<String> {
        if (text.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        val cur = StringBuilder()
        for (ch in text) {
            if (cur.isNotEmpty() && p.measureText(cur.toString() + ch) > maxWidth) {
                lines += cur.toString()
                cur.setLength(0)
            }
            cur.append(ch)
        }
        if (cur.isNotEmpty()) lines += cur.toString()
        return lines
    }

    private fun timeRangeText(event: NoiseEvent): String {
        val s = event.startTimeEpochMs
        val e = event.endTimeEpochMs
        val start = dateTimeFmt.format(Date(s))
        val end = dateTimeFmt.format(Date(e))
        val day = dayOfWeekFmt.format(Date(s))
        // When both times fall on the same date, only the end's HH:mm:ss is kept. The weekday is
        // always taken from the start time.
        val range = if (start.take(10) == end.take(10)) {
            "$start – ${end.takeLast(8)}"
        } else {
            "$start – $end"
        }
        return "$range（$day）"
    }

    private fun durationText(event: NoiseEvent): String {
        // A negative span is clamped to 0. For example, 125300 ms becomes 125.3 s, which is 2 min
        // and 5.3 s, shown as "2 分 5.3 秒".
        val sec = ((event.endTimeEpochMs - event.startTimeEpochMs).coerceAtLeast(0)) / 1000.0
        return if (sec < 60) {
            String.format(Locale.CHINA, "%.1f 秒", sec)
        } else {
            val min = (sec / 60).toLong()
            val s = sec % 60
            String.format(Locale.CHINA, "%d 分 %.1f 秒", min, s)
        }
    }

    /**
     * Below 50 is green, 50 to 65 inclusive is amber, and anything above 65 is red.
     */
    private fun dbColor(db: Double): Int = when {
        db < 50.0 -> DB_GREEN
        db <= 65.0 -> DB_AMBER
        else -> DB_RED
    }

    private fun fmt1(v: Double): String = String.format(Locale.CHINA, "%.1f", v)

    /** 解码缩略图并按目标框大小降采样，避免大图吃内存 */
    private fun decodeThumb(path: String?, maxW: Int, maxH: Int): Bitmap? {
        // A null return makes drawCard draw the dashed "无缩略图" placeholder.
        if (path.isNullOrEmpty()) return null
        return runCatching {
            // A bounds-only decode reads the image dimensions without allocating pixels.
            // Non-positive dimensions mean the file could not be read, and the return exits
            // decodeThumb itself with null.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            var sample = 1
            // The sample size doubles only while the half-size image still covers both box
            // dimensions. For a 4000×3000 image and a 968×560 box, sample goes 1 → 2 → 4 and stops
            // there because 500 < 968, giving a 1000×750 decode.
            while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH) {
                sample *= 2
            }
            // Any exception during decoding becomes null through getOrNull.
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull()
    }

    /**
     * The fill is drawn first so that the 2px border stroke sits on top of it.
     */
    private fun roundPanel(c: Canvas, rect: RectF) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PANEL_BG }
        c.drawRoundRect(rect, CORNER, CORNER, fill)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f; color = PANEL_STROKE
        }
        c.drawRoundRect(rect, CORNER, CORNER, stroke)
    }
}
