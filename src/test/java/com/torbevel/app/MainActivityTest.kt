/*
 * Robolectric UI test that launches the main activity on a fixed phone-sized screen, checks the
 * dashboard's texts, and renders the decor view to a PNG file. It then leaves the dashboard and
 * returns to it twice, once with the in-app arrow and once with system back.
 */
package com.torbevel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {

    @Test
    fun launch_composesDashboard_andWritesScreenshot() {
        val activity = ComposeTree.launch()
        val texts = ComposeTree.texts(activity)
        listOf("噪声取证", "下次调解，让证据替你说话", "使用前授权", "已侦测到噪声事件", "原始录像", "生成报告", "设置", "开始录像")
            .forEach { assertTrue("$it not in $texts", it in texts) }

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream throws if the target
        // directory does not exist.
        File("target/dashboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // off the dashboard: its title and a back arrow, which returns (as does system back)
        assertFalse("←" in texts)
        ComposeTree.click(activity, "原始录像")
        assertTrue(listOf("原始录像", "←").all { it in ComposeTree.texts(activity) })
        ComposeTree.click(activity, "返回")
        assertTrue("开始录像" in ComposeTree.texts(activity))
        ComposeTree.click(activity, "设置")
        // Back is sent through the dispatcher, as a system back press would be.
        activity.onBackPressedDispatcher.onBackPressed()
        ComposeTree.idle()
        assertTrue("开始录像" in ComposeTree.texts(activity))
    }
}
