package com.torbevel.app.ui

import android.graphics.Canvas
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the WebView renderer (a stub, test scope only, no part of the app): Robolectric's
 * WebView renders nothing. With this shadow a loaded page finishes at once, is [CONTENT_HEIGHT] CSS
 * pixels tall and draws as its background colour, so the report's 导出图片到相册 runs through.
 */
@Implements(WebView::class)
class StandInWebViewRenderer : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    fun getContentHeight(): Int = CONTENT_HEIGHT

    @Implementation
    fun onDraw(canvas: Canvas) = canvas.drawColor(backgroundColor)

    companion object { const val CONTENT_HEIGHT = 900 }
}
