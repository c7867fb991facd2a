/*
 * Converts between 8-bit YUV 4:2:0 planes and packed ARGB pixels, and rotates ARGB frames by
 * quarter turns. yuvToArgb reads each luma sample together with the U and V samples shared by its
 * 2x2 block, and finds them through a per-plane offset, row stride and pixel step. Both encoders
 * go through toYuv420, which writes a full-resolution Y plane and then chroma averaged over each
 * 2x2 block, either interleaved or as two separate planes. Every method writes into a buffer the
 * caller supplies and then returns or wraps it, so the caller owns allocation and sizing.
 */
package com.torbevel.app.core.clip

import kotlin.math.roundToInt

/**
 * YUV ↔ ARGB 像素级转换（纯逻辑，无 Android 依赖）。
 *
 * 用 BT.601 有限范围（studio range）系数，以整数/双精度实现。
 */
object YuvConversion {

    /**
     * YUV420（SEMI_PLANAR 或 PLANAR 均由调用方按平面指针传入）→ ARGB。
     * 这里用 Y/U/V 三个平面 + 步长的纯函数形式。
     *
     * @param yOff/yStride：Y 平面在 y 缓冲里的字节偏移与行跨度
     * @param uOff/uStride/uStep：U 平面偏移 / 行跨度 / 像素步长
     *        （SEMI_PLANAR 下步长为 2，PLANAR 下为 1）
     * @param vOff/vStride/vStep：V 平面对应
     * @param out 目标 ARGB 数组（长度必须 ≥ width*height）
     */
    fun yuvToArgb(
        y: ByteArray, yOff: Int, yStride: Int,
        u: ByteArray, uOff: Int, uStride: Int, uStep: Int,
        v: ByteArray, vOff: Int, vStride: Int, vStep: Int,
        width: Int, height: Int,
        out: IntArray,
    ): IntArray {
        var oi = 0
        for (row in 0 until height) {
            val yRow = yOff + row * yStride
            // Shifting the row right by one maps two luma rows onto one chroma row, so rows 4 and
            // 5 both read chroma row 2.
            val uRow = uOff + (row shr 1) * uStride
            val vRow = vOff + (row shr 1) * vStride
            for (col in 0 until width) {
                // Masking with 0xFF turns the signed byte into 0..255 before the 16 black-level
                // offset is removed, so a byte of -1 becomes 255 - 16 = 239.
                val yy = (y[yRow + col].toInt() and 0xFF) - 16
                // The halved column times the step picks the shared chroma sample; with step 2,
                // column 7 reads the byte 6 past the U row start.
                val uu = (u[uRow + (col shr 1) * uStep].toInt() and 0xFF) - 128
                val vv = (v[vRow + (col shr 1) * vStep].toInt() and 0xFF) - 128
                // BT.601 limited-range
                val y1 = 1.164 * yy
                val r = clamp255(y1 + 1.596 * vv)
                val g = clamp255(y1 - 0.813 * vv - 0.391 * uu)
                val b = clamp255(y1 + 2.018 * uu)
                // Alpha is forced to fully opaque, and the channels are packed as A, R, G, B from
                // high byte to low.
                out[oi++] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return out
    }

    /**
     * ARGB → NV12 写入 [out]，长度必须是 width*height*3/2。
     */
    fun argbToNv12(argb: IntArray, width: Int, height: Int, out: ByteArray): ByteArray {
        toYuv420(argb, width, height, out, semiPlanar = true)
        return out
    }

    /**
     * ARGB → I420 写入 [out]，长度必须是 width*height*3/2。
     */
    fun argbToI420(argb: IntArray, width: Int, height: Int, out: ByteArray): ByteArray {
        toYuv420(argb, width, height, out, semiPlanar = false)
        return out
    }

    /**
     * 把一个 ARGB 缓冲按 90/180/270 度顺时针旋转，产生新的 ARGB + 新尺寸。
     */
    fun rotateArgb(src: IntArray, width: Int, height: Int, rotationDeg: Int, out: IntArray): ArgbFrame {
        // Normalises any angle, including negative ones, into 0..359, so -90 becomes 270 and 450
        // becomes 90; an angle that is not a multiple of 90 reaches the throw branch.
        return when (((rotationDeg % 360) + 360) % 360) {
            // With no rotation the pixels are copied as they are, limited to out.size.
            0 -> { src.copyInto(out, 0, 0, minOf(width * height, out.size)); ArgbFrame(out, width, height) }
            90 -> {
                // src 行优先 (h,w) → out 行优先 (w,h)
                for (y in 0 until width) for (x in 0 until height) {
                    // Output row y is source column y read from the bottom up; for a source 3 wide
                    // and 2 high, out[0] takes src[(2-1-0)*3+0] = src[3], the bottom-left pixel.
                    out[y * height + x] = src[(height - 1 - x) * width + y]
                }
                // A quarter turn swaps width and height in the returned frame.
                ArgbFrame(out, height, width)
            }
            180 -> {
                // Reversing the flat index flips the image vertically and mirrors it, which is the
                // same as a 180-degree turn.
                for (i in 0 until width * height) out[i] = src[width * height - 1 - i]
                ArgbFrame(out, width, height)
            }
            270 -> {
                for (y in 0 until width) for (x in 0 until height) {
                    // Output row y is source column width-1-y read from the top down, which gives
                    // the 270-degree clockwise turn.
                    out[y * height + x] = src[x * width + (width - 1 - y)]
                }
                ArgbFrame(out, height, width)
            }
            else -> throw IllegalArgumentException("不支持的旋转角: $rotationDeg")
        }
    }

    class ArgbFrame(val pixels: IntArray, val width: Int, val height: Int)

    private fun toYuv420(argb: IntArray, width: Int, height: Int, out: ByteArray, semiPlanar: Boolean) {
        val numPixels = width * height
        /**
         * Rounding up keeps an extra chroma column or row for odd sizes, so a width of 5 gives 3
         * chroma columns.
         */
        val chromaW = (width + 1) / 2
        val chromaH = (height + 1) / 2

        // ---- Y plane ----
        var yIdx = 0
        for (i in 0 until numPixels) {
            val p = argb[i]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // Y = 16 + 0.257 R + 0.504 G + 0.098 B
            val y = (0.257 * r + 0.504 * g + 0.098 * b + 16).roundToInt().coerceIn(0, 255).toByte()
            out[yIdx++] = y
        }

        // ---- UV plane：每 2x2 块取平均 ----
        val uvPlaneOffset = numPixels
        // I420 是 U 在前半块，V 在后半块；NV12 则是 U V 交错存放，V 紧随 U。
        val vStart = if (semiPlanar) uvPlaneOffset + 1 else uvPlaneOffset + chromaW * chromaH

        /**
         * In NV12 the U and V samples share one interleaved plane, so each advances 2 bytes per
         * chroma sample and V starts one byte after U; in I420 each has its own packed plane.
         */
        val uvStep = if (semiPlanar) 2 else 1
        for (cy in 0 until chromaH) {
            val y0 = cy * 2
            // For odd sizes the last block reuses the final row or column, so with height 5 and cy
            // 2 both y0 and y1 are 4, and that row counts twice in the average.
            val y1 = minOf(y0 + 1, height - 1)
            for (cx in 0 until chromaW) {
                val x0 = cx * 2
                val x1 = minOf(x0 + 1, width - 1)
                var rr = 0; var gg = 0; var bb = 0
                for (yy in intArrayOf(y0, y1)) {
                    for (xx in intArrayOf(x0, x1)) {
                        val p = argb[yy * width + xx]
                        rr += (p shr 16) and 0xFF
                        gg += (p shr 8) and 0xFF
                        bb += p and 0xFF
                    }
                }
                // Adding 2 before shifting right by 2 divides the four-pixel sum by 4 with
                // rounding, so a sum of 10 gives 12 shr 2 = 3.
                rr = (rr + 2) shr 2
                gg = (gg + 2) shr 2
                bb = (bb + 2) shr 2
                // U = 128 - 0.148 R - 0.291 G + 0.439 B
                // V = 128 + 0.439 R - 0.368 G - 0.071 B
                val u = (-0.148 * rr - 0.291 * gg + 0.439 * bb + 128).roundToInt().coerceIn(0, 255)
                val v = (0.439 * rr - 0.368 * gg - 0.071 * bb + 128).roundToInt().coerceIn(0, 255)
                val uIdx = uvPlaneOffset + (cy * chromaW + cx) * uvStep
                val vIdx = vStart + (cy * chromaW + cx) * uvStep
                out[uIdx] = u.toByte()
                out[vIdx] = v.toByte()
            }
        }
    }

    /**
     * Rounds to the nearest integer, then clamps to the 0..255 channel range.
     */
    private fun clamp255(v: Double): Int = v.roundToInt().coerceIn(0, 255)
}
