package com.torbevel.app

import android.graphics.Bitmap
import android.graphics.Canvas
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
        File("target/dashboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
