/*
 * Turns an HTML report file into one tall JPEG in the gallery. export checks the file, switches to
 * the main thread, and calls renderLongImage. That method loads the page in an off-screen WebView,
 * waits for page-finished plus a settle delay, sizes the view to screen width and full content
 * height, and draws it into a bitmap. GalleryImageSaver then stores the bitmap under a name built
 * from the report id. The bitmap is recycled whether or not saving succeeds, and any failure
 * inside the main-thread block is logged and returned as a failed Result.
 */
package com.torbevel.app.report

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torbevel.app.core.storage.GalleryImageSaver
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 将已生成的 HTML 报告渲染为**长图**位图并保存到相册。
 *
 * 实现：在主线程用 [WebView] 加载本地 HTML 报告，加载完成后**测量出内容的真实高度**
 * 并一次性 draw 到与屏幕等宽的 [Bitmap]，无需 View 附着到窗口。
 */
object ReportImageExporter {

    private const val TAG = "ReportImageExporter"

    /** 加载 HTML 的总超时。超时视为失败。 */
    private const val LOAD_TIMEOUT_MS = 20_000L

    /** onPageFinished 之后等待图片解码与最终 layout 落定的稳定期。 */
    private const val LOAD_SETTLE_MS = 800L

    /**
     * 将 [htmlFile] 渲染为长图并保存到系统相册。成功返回相册 [Uri]；失败返回 failure。
     * 内部切换到 [Dispatchers.Main] 渲染。
     */
    suspend fun export(context: Context, htmlFile: File, reportId: String): Result<Uri> {
        // require runs before runCatching, so a missing file throws IllegalArgumentException to
        // the caller instead of becoming a failed Result.
        require(htmlFile.isFile) { "报告 HTML 不存在: ${htmlFile.name}" }
        // WebView must be created and driven on the main thread, so both rendering and saving run
        // under Dispatchers.Main.
        return withContext(Dispatchers.Main) {
            runCatching {
                val appContext = context.applicationContext
                val bitmap = renderLongImage(appContext, htmlFile)
                try {
                    GalleryImageSaver.saveToGallery(
                        context = appContext,
                        bitmap = bitmap,
                        displayName = "噪声取证报告_$reportId.jpg",
                    )
                } finally {
                    // Recycled in finally so the full-page bitmap's memory is released even when
                    // saving throws; the bitmap must not be touched after this.
                    bitmap.recycle()
                }
            }.onFailure { Log.e(TAG, "报告长图导出失败: ${it.message}", it) }
        }
    }

    /**
     * 在主线程以离屏 [WebView] 加载 HTML 报告并渲染为整页长图 Bitmap。
     *
     * 流程：配置（关 JS、允许本地文件与图片）→ loadUrl(file://) → 等待
     * onPageFinished（超时熔断）→ 稳定期 → 按屏宽 exact + 内容高度 unspecified
     * 测量 → layout → draw 到等宽 Bitmap。`finally` 必 destroy WebView。
     */
    private suspend fun renderLongImage(context: Context, htmlFile: File): Bitmap {
        val widthPx = context.resources.displayMetrics.widthPixels
        val webView = WebView(context)
        webView.settings.apply {
            javaScriptEnabled = false
            loadsImagesAutomatically = true
            allowFileAccess = true                    // 允许加载 file:// HTML
        }
        webView.setBackgroundColor(Color.WHITE)
        try {
            // A null result means 20 s passed without onPageFinished; error() turns that into an
            // IllegalStateException.
            withTimeoutOrNull(LOAD_TIMEOUT_MS) {
                suspendCancellableCoroutine<Unit> { cont ->
                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // onPageFinished may fire more than once; the isActive check stops a
                            // second resume, which would throw, and a resume after the timeout.
                            if (cont.isActive) cont.resume(Unit)
                        }
                    }
                    // The client is installed before loadUrl so the finish callback cannot be
                    // missed.
                    webView.loadUrl(Uri.fromFile(htmlFile).toString())
                }
            } ?: error("报告页面加载超时")

            // `onPageFinished` 不保证图片已绘制完成，稍等再取高度。
            delay(LOAD_SETTLE_MS)

            // 按屏宽定宽、高随内容——把离屏 WebView 当成"整页视口"取景，一次性 draw 出长图。
            webView.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            val density = context.resources.displayMetrics.density
            // contentHeight is in CSS pixels, so the fallback scales it by density, e.g. 3000 ×
            // 2.75 = 8250 px.
            val contentHeightPx = webView.measuredHeight.takeIf { it > 0 }
                // 保底：实测高度为 0 时按内容高度与 density 估算。
                ?: (webView.contentHeight * density).toInt()
            // A zero height would make createBitmap throw, so it fails here with a clearer
            // message.
            check(contentHeightPx > 0) { "报告内容高度测量失败" }
            webView.layout(0, 0, widthPx, contentHeightPx)

            // ARGB_8888 takes 4 bytes per pixel, so a 1080 × 8250 page needs about 35.6 MB until
            // export recycles it.
            val bitmap = Bitmap.createBitmap(widthPx, contentHeightPx, Bitmap.Config.ARGB_8888)
            webView.draw(Canvas(bitmap))
            return bitmap
        } finally {
            // 释放离屏 WebView。
            runCatching { webView.destroy() }
        }
    }
}
