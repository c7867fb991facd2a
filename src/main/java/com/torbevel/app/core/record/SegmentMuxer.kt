/*
 * Combines a silent video file and a separately recorded audio file of the same span into one
 * MPEG-4 file by copying samples, with no decoding or re-encoding. mux opens an extractor for each
 * input and locates a video and an audio track through TrackStreamCopier.findTrack. It adds an
 * AAC-LC csd-0 to the audio format when that entry is missing, and copies the rotation hint from
 * the video metadata. It then streams both tracks into one MediaMuxer, with the audio timestamps
 * shifted. Any failure is logged, all handles are released and the partial output is deleted.
 */
package com.torbevel.app.core.record

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.util.Log
import com.torbevel.app.core.clip.TrackStreamCopier
import java.io.File
import java.nio.ByteBuffer

/**
 * 将「无声视频」+「同时段音轨」按给定平移量合成为单个带声片段，
 * 直接拷贝样本，不做解码/重编码；视频轨零偏移直通，音轨 PTS 平移 −delayMs。
 */
object SegmentMuxer {

    private const val TAG = "SegmentMuxer"

    /**
     * Largest Long, passed as the end of the copy range together with start 0 for both tracks.
     */
    private const val END_US = Long.MAX_VALUE

    /**
     * 合成视频文件与音轨文件为带声文件。
     *
     * @param videoFile 视频轨来源文件。
     * @param audioFile 同时段音轨来源文件。
     * @param delayMs 音频相对视频 PTS = 原 PTS − delayMs。
     * @param outFile 合成输出文件。
     * @return 全部成功为 true；任一步失败删除 [outFile] 并返回 false。
     */
    fun mux(videoFile: File, audioFile: File, delayMs: Long, outFile: File): Boolean {
        // Set only after stop returns, so the finally block also deletes outFile after the early
        // returns inside try.
        var ok = false
        var videoExtractor: MediaExtractor? = null
        var audioExtractor: MediaExtractor? = null
        var muxer: MediaMuxer? = null
        return try {
            videoExtractor = MediaExtractor().apply { setDataSource(videoFile.path) }
            val videoSrc = TrackStreamCopier.findTrack(videoExtractor, "video/")
            if (videoSrc < 0) {
                Log.w(TAG, "源段无视频轨: ${videoFile.name}")
                return false
            }
            val videoFormat = videoExtractor.getTrackFormat(videoSrc)

            audioExtractor = MediaExtractor().apply { setDataSource(audioFile.path) }
            val audioSrc = TrackStreamCopier.findTrack(audioExtractor, "audio/")
            if (audioSrc < 0) {
                Log.w(TAG, "HiFi 音轨文件无音频轨: ${audioFile.name}")
                return false
            }
            val audioFormat = ensureCsd0(audioExtractor.getTrackFormat(audioSrc))
            if (audioFormat == null) {
                Log.w(TAG, "音轨格式缺 csd-0 且无法构造: ${audioFile.name}")
                return false
            }

            // MediaMuxer needs the orientation hint and every addTrack before start, so this order
            // cannot be rearranged.
            muxer = MediaMuxer(outFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer.setOrientationHint(readRotation(videoFile))
            val videoDst = muxer.addTrack(videoFormat)
            val audioDst = muxer.addTrack(audioFormat)
            muxer.start()

            val videoSamples = TrackStreamCopier.copyTrack(
                videoFile, videoSrc, 0L, END_US, muxer, videoDst, 0L,
            )
            // The offset is in microseconds: delayMs = 120 gives −120000 µs.
            val audioSamples = TrackStreamCopier.copyTrack(
                audioFile, audioSrc, 0L, END_US, muxer, audioDst,
                -delayMs * 1000,
            )
            // Zero video samples is accepted, but zero audio samples is not. Here stop is skipped
            // and cleanup is left to release in finally.
            if (audioSamples <= 0) {
                Log.w(TAG, "音轨样本数为 0（$videoSamples 视频样本），判定失败")
                return false
            }
            muxer.stop()
            Log.i(
                TAG,
                "段合成完成: ${outFile.name}（视频 $videoSamples 样本，音频 $audioSamples " +
                    "样本，平移 ${delayMs}ms）",
            )
            ok = true
            true
        } catch (e: Throwable) {
            Log.w(TAG, "段合成失败: ${videoFile.name} + ${audioFile.name}: ${e.message}")
            false
        } finally {
            // Each release is wrapped on its own, so one that throws does not skip the others or
            // the delete.
            runCatching { muxer?.release() }
            runCatching { audioExtractor?.release() }
            runCatching { videoExtractor?.release() }
            // 未成功时删除残留输出
            if (!ok) runCatching { outFile.delete() }
        }
    }

    /** 音轨格式缺 csd-0 时按 sample-rate/channel-count 构造 AAC-LC 配置。 */
    private fun ensureCsd0(format: MediaFormat): MediaFormat? {
        if (format.containsKey("csd-0")) return format
        if (!format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) return null
        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        if (!format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) return null
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        // An exact rate gives its table index. Otherwise the smallest listed rate above it is
        // used, e.g. 45000 → 48000 at index 3. A rate above 96000 has no match and returns null.
        val freqIndex = AAC_FREQ_INDEX.indexOf(sampleRate).takeIf { it >= 0 }
            ?: AAC_FREQ_INDEX.indexOfLast { it >= sampleRate }.takeIf { it >= 0 }
            ?: return null
        // Clamped so the value fits the 4-bit channel field.
        val channelConfig = channels.coerceIn(1, 7)
        // AAC-LC：5bit object type (2=LC) + 4bit freq index + 4bit channels + 3bit 填充。
        val csd = (2 shl 11) or (freqIndex shl 7) or (channelConfig shl 3)
        // For 44100 Hz stereo: (2 shl 11) | (4 shl 7) | (2 shl 3) = 0x1210, stored as bytes 0x12,
        // 0x10.
        val buf = ByteBuffer.wrap(byteArrayOf((csd shr 8).toByte(), csd.toByte()))
        format.setByteBuffer("csd-0", buf)
        return format
    }

    /**
     * Missing, non-numeric or unreadable rotation metadata all give 0, and the retriever is
     * released on every path.
     */
    internal fun readRotation(file: File): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
        } catch (_: Throwable) {
            0
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * A rate's position in this list is its AAC frequency index. The fallback in ensureCsd0 relies
     * on the descending order.
     */
    private val AAC_FREQ_INDEX = intArrayOf(
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
        16000, 12000, 11025, 8000, 7350,
    )
}
