package com.torbevel.app.core.clip

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import com.torbevel.app.core.record.SegmentMuxer
import java.io.File
import java.io.IOException

/** 从段文件无损切出事件片段（不重编码）并截取缩略图。 */
class ClipExtractor {

    /** 把 [src] 中 [startMs, endMs] 的视频与音频轨写入 [out]（MP4），片段从起点前最近的关键帧开始、时间归零。 */
    fun extract(src: File, startMs: Long, endMs: Long, out: File) {
        val probe = MediaExtractor()
        var muxer: MediaMuxer? = null
        var ok = false
        try {
            probe.setDataSource(src.path)
            val video = TrackStreamCopier.findTrack(probe, "video/")
            val audio = TrackStreamCopier.findTrack(probe, "audio/")
            if (video < 0 && audio < 0) throw IOException("段文件无音视频轨: ${src.name}")
            // 片段起点取视频轨在 startMs 之前最近的同步帧，两轨按同一起点平移。
            var fromUs = startMs * 1000
            if (video >= 0) {
                probe.selectTrack(video)
                probe.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                probe.sampleTime.takeIf { it in 0..fromUs }?.let { fromUs = it }
            }
            val toUs = endMs * 1000
            val m = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = m
            m.setOrientationHint(SegmentMuxer.readRotation(src))
            val videoDst = if (video >= 0) m.addTrack(probe.getTrackFormat(video)) else -1
            val audioDst = if (audio >= 0) m.addTrack(probe.getTrackFormat(audio)) else -1
            m.start()
            if (video >= 0) TrackStreamCopier.copyTrack(src, video, fromUs, toUs, m, videoDst, -fromUs)
            if (audio >= 0) TrackStreamCopier.copyTrack(src, audio, fromUs, toUs, m, audioDst, -fromUs)
            m.stop()
            ok = true
        } finally {
            runCatching { muxer?.release() }
            runCatching { probe.release() }
            if (!ok) runCatching { out.delete() }
        }
    }

    /** [atMs] 处最近关键帧的 JPEG 缩略图（宽不超过 [THUMB_WIDTH]）；取不到画面时返回 null。 */
    fun thumbnail(src: File, atMs: Long, out: File): File? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(src.path)
            val frame = retriever.getFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            val scaled = if (frame.width > THUMB_WIDTH) {
                Bitmap.createScaledBitmap(frame, THUMB_WIDTH, frame.height * THUMB_WIDTH / frame.width, true)
            } else frame
            out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            out
        } catch (_: Throwable) {
            runCatching { out.delete() }
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    private companion object {
        const val THUMB_WIDTH = 480
    }
}
