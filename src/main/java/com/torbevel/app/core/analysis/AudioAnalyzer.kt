package com.torbevel.app.core.analysis

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.torbevel.app.core.clip.TrackStreamCopier
import com.torbevel.app.core.model.AnalyzeResult
import com.torbevel.app.core.model.DbSample
import com.torbevel.app.core.record.RecordingService
import java.io.File
import java.nio.ByteOrder

/**
 * 段音轨分析：MediaExtractor + MediaCodec 解码为 16bit PCM，每 [RecordingService.ANALYSIS_WINDOW_MS]
 * 一个估算声级样本（时间相对段首）。无音频轨时抛 [NoAudioTrackException]。
 */
class AudioAnalyzer {

    fun analyze(file: File, dbOffset: Int): AnalyzeResult {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.path)
            val track = TrackStreamCopier.findTrack(extractor, "audio/")
            if (track < 0) throw NoAudioTrackException(file.name)
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()

            val samples = ArrayList<DbSample>()
            // 当前窗口的交错 PCM；窗口满即出一个样本。
            var window = ShortArray(0)
            var filled = 0
            var windowIndex = 0L
            fun resizeWindow() {
                window = ShortArray((sampleRate * RecordingService.ANALYSIS_WINDOW_MS / 1000).toInt() * channels)
                filled = 0
            }
            resizeWindow()
            fun flushWindow() {
                if (filled == 0) return
                samples += DbSample(windowIndex * RecordingService.ANALYSIS_WINDOW_MS, DbCalculator.estimateSplDb(window, dbOffset, 0, filled))
                windowIndex++
                filled = 0
            }

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            var totalFrames = 0L
            var idleRounds = 0
            while (!outputDone) {
                if (!inputDone) inputDone = TrackStreamCopier.feedDecoder(extractor, decoder, TIMEOUT_US)
                val outIdx = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val out = decoder.outputFormat
                        if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        flushWindow()
                        resizeWindow()
                    }
                    outIdx >= 0 -> {
                        val out = decoder.getOutputBuffer(outIdx)!!
                        out.position(info.offset)
                        out.limit(info.offset + info.size)
                        val pcm = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        totalFrames += pcm.remaining() / channels
                        while (pcm.hasRemaining()) {
                            val n = minOf(pcm.remaining(), window.size - filled)
                            pcm.get(window, filled, n)
                            filled += n
                            if (filled == window.size) flushWindow()
                        }
                        decoder.releaseOutputBuffer(outIdx, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                    // 无输出且输入已尽：编解码器不再产出，按结束处理。
                    inputDone && outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> if (++idleRounds > MAX_IDLE_ROUNDS) outputDone = true
                }
            }
            flushWindow()
            val decodedMs = totalFrames * 1000 / sampleRate
            val durationMs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                maxOf(format.getLong(MediaFormat.KEY_DURATION) / 1000, decodedMs)
            } else decodedMs
            return AnalyzeResult(samples, durationMs)
        } finally {
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
        const val MAX_IDLE_ROUNDS = 50
    }
}
