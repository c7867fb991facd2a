/*
 * Records one segment's microphone audio on a background thread and encodes it into an AAC .m4a
 * file, returning a Result that says whether the track exists or was degraded. start() resets the
 * shared volatile flags and launches runLoop; pause(), resume() and stop() only flip those flags,
 * which the worker polls. runLoop goes from AudioRecord into MediaCodec and then MediaMuxer, and
 * it hands every captured block to LiveDbMonitor. On stop it queues end-of-stream and drains the
 * encoder. finish() then releases everything, publishes result and rewrites the sidecar meta file,
 * which parseMeta reads back as key=value lines.
 */
package com.torbevel.app.core.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.torbevel.app.core.monitor.LiveDbMonitor
import java.io.File
import java.nio.ByteOrder

/**
 * **HiFi 音轨**：48kHz、256kbps AAC-LC、**立体声优先**（立体声 AudioRecord 不可用时自动降级 mono，
 * meta 记录实际声道数）。
 *
 * **首帧延迟**：startRecording 成功后记录 `System.currentTimeMillis() − 段起点`，写入 meta，
 * 合成时据此推后音轨 PTS。
 *
 * **双用途**：主循环读到的每块 PCM 同时 `LiveDbMonitor.feedExternal`（带帧级墙钟戳）。
 *
 * **编码管线**：AudioRecord → MediaCodec（audio/mp4a-latm）→ MediaMuxer(MPEG_4, .m4a)。Muxer 只在
 * 编码器 `INFO_OUTPUT_FORMAT_CHANGED` 之后 addTrack（用编码器真实输出格式）。任何故障**只记
 * reason、产出 null**（删除音轨文件，Result 标记 degraded）。
 */
class HiFiAudioTrack(private val context: Context) {

    /**
     * Carries the outcome of one segment. When degraded is true, audioFile is null and the file on
     * disk has been deleted, but delayMs and channels still hold whatever was known when it
     * failed.
     */
    data class Result(
        /** 合成音轨源（m4a）；null = 本段无 HiFi 音轨（采集未建立 / 段中故障，见 reason）。 */
        val audioFile: File?,
        /** 相对段起点的首帧延迟 ms。 */
        val delayMs: Long,
        /** 实际采集采样率（Hz，落 meta）。 */
        val sampleRate: Int,
        /** 实际声道数（2＝立体声，1＝降级 mono；落 meta）。 */
        val channels: Int,
        /** true = 本段音轨降级（缺失），[reason] 记录原因。 */
        val degraded: Boolean,
        /** 降级原因（degraded=false 时 null）。 */
        val reason: String? = null,
    )

    /**
     * These are written by the caller's thread and read by the worker loop on every iteration, so
     * they are volatile so the worker sees changes without locking.
     */
    @Volatile private var stopRequested = false
    @Volatile private var paused = false
    /**
     * Only finish() on the worker thread sets this. stop() reads it after the join, so it stays
     * null while the worker is still running or was never started.
     */
    @Volatile private var result: Result? = null
    private var worker: Thread? = null

    /**
     * 开始录制本段 HiFi 音轨：采集线程异步建立编码管线、逐帧编码直到 [stop]；采集帧同时喂
     * [LiveDbMonitor]。
     * @param segmentEpochMs 本段墙钟起点（首帧相对延迟的基准）。
     * @param audioFile 音轨输出路径（`AUD_<epoch>.m4a`）。
     * @param metaFile  段旁 meta（`AUD_<epoch>.meta`，记录 delayMs、采样率与声道数）。
     */
    fun start(segmentEpochMs: Long, audioFile: File, metaFile: File) {
        // Both are cleared before the new thread starts, so a stop flag or result from a previous
        // segment cannot end or answer this one.
        stopRequested = false
        result = null
        val t = Thread({ runLoop(segmentEpochMs, audioFile, metaFile) }, "hifi-audio-$segmentEpochMs")
        t.start()
        worker = t
    }

    /** 暂停/恢复采集（暂停期间采集线程轮询等待）。 */
    fun pause() { paused = true }

    fun resume() { paused = false }

    /** 停止本段采集并 join 收尾线程（有超时），取 [Result]。 */
    fun stop(): Result {
        // The flag is set before the join so that the loop stops reading, queues EOS and drains.
        // The join waits at most 15 s, and a worker still alive after that is only logged.
        stopRequested = true
        val w = worker
        if (w != null && w.isAlive) {
            runCatching { w.join(STOP_JOIN_TIMEOUT_MS) }
            if (w.isAlive) {
                // 收尾超时：只记告警，结果按已有 result（或"采集未建立"）返回。
                Log.w(TAG, "HiFi 音轨收尾超时（${w.name}），按降级处理")
            }
        }
        worker = null
        // This fallback is used when no result was published, for example when start() was never
        // called or the worker is still stuck after the timeout. It reports mono with no file.
        return result ?: Result(
            audioFile = null, delayMs = 0L, sampleRate = SAMPLE_RATE, channels = 1,
            degraded = true, reason = "采集未建立",
        )
    }

    /**
     * Every exit path ends in finish(), whether it is an early return, the normal loop end or the
     * catch. That keeps resources released and result set exactly once per segment.
     */
    private fun runLoop(segmentEpochMs: Long, audioFile: File, metaFile: File) {
        var record: AudioRecord? = null
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var muxTrack = -1
        var muxerStarted = false
        var channels = 2
        var delayMs = 0L
        var framesFed = 0L
        var degraded = false
        var reason: String? = null

        // Only the first failure is kept. Later calls, such as the catch block after an earlier
        // fail, do not overwrite reason.
        fun fail(msg: String) {
            if (degraded) return
            degraded = true
            reason = msg
            Log.w(TAG, "HiFi 音轨降级（本段无声）: $msg")
        }

        // The muxer must be stopped before release so the MP4 index is written. The codec is then
        // stopped before release, and the recorder last. Each step is wrapped so that one failure
        // does not skip the rest.
        fun finish() {
            val m = muxer
            if (!degraded && m != null) {
                runCatching {
                    // 未 start（从未收到格式回调）的 muxer 不能 stop，记为降级
                    if (muxerStarted) m.stop()
                    else fail("编码器未产出轨道格式（无 csd-0）")
                }.onFailure {
                    fail("m4a 封装收尾失败: ${it.message}")
                }
            }
            runCatching { muxer?.release() }
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { record?.stop() }
            runCatching { record?.release() }
            // On degrade the partial .m4a is deleted so that merging never picks up a truncated
            // file.
            if (degraded) {
                runCatching { audioFile.delete() }
                result = Result(null, delayMs, SAMPLE_RATE, channels, degraded = true, reason = reason)
            } else {
                result = Result(audioFile, delayMs, SAMPLE_RATE, channels, degraded = false)
                Log.i(TAG, "HiFi 音轨完成: ${audioFile.name}，$framesFed 帧，首帧延迟 ${delayMs}ms")
            }
            // The meta file is rewritten on every outcome. That includes early failures, where
            // delayMs is still 0 and channels may still be the default 2.
            writeMeta(metaFile, delayMs, channels)
        }

        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // finish() returns Unit, so `return finish()` both cleans up and leaves runLoop.
                fail("RECORD_AUDIO 未授权"); return finish()
            }

            // ① 录制机：优先立体声 48kHz，不支持回退单声道。
            val stereoMin = runCatching {
                // getMinBufferSize reports unsupported configurations as a negative error code,
                // and a thrown exception is mapped to -1 too. Either way the stereo attempt is
                // skipped.
                AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            }.getOrDefault(-1)
            if (stereoMin > 0) {
                record = runCatching {
                    // The buffer is twice the minimum, to give headroom between reads of one 160
                    // ms block.
                    AudioRecord(
                        MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, stereoMin * 2,
                    )
                }.onFailure { Log.w(TAG, "48kHz 立体声 AudioRecord 建立失败，回退单声道: ${it.message}") }
                    .getOrNull()
                // This check also catches a null record from a failed construction, because
                // null?.state is never STATE_INITIALIZED. In both cases the code falls through to
                // mono.
                if (record?.state != AudioRecord.STATE_INITIALIZED) {
                    runCatching { record?.release() }; record = null
                }
            }
            if (record == null) {
                val monoMin = runCatching {
                    AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                }.getOrDefault(-1)
                if (monoMin <= 0) { fail("AudioRecord 不可用（minBuffer=$monoMin）"); return finish() }
                record = runCatching {
                    AudioRecord(
                        MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, monoMin * 2,
                    )
                }.onFailure { fail("AudioRecord 构造失败: ${it.message}"); return finish() }
                    .getOrNull()
                if (record?.state != AudioRecord.STATE_INITIALIZED) {
                    runCatching { record?.release() }; fail("AudioRecord 初始化失败"); return finish()
                }
                // Setting this to 1 drives the encoder format, the PCM buffer size and the frame
                // math. All later code reads channels instead of assuming stereo.
                channels = 1
            }

            val rec = record!!
            // The recording state is checked because startRecording can return without actually
            // capturing, for example when the microphone is held elsewhere.
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                fail("startRecording 未进入 RECORDING（麦克风被占用？）"); return finish()
            }
            // 采集开始时刻相对段墙钟起点的延迟，合成据此推音轨。
            delayMs = (System.currentTimeMillis() - segmentEpochMs).coerceAtLeast(0L)

            // ② 编码器 AAC-LC 256kbps；输出格式就绪（csd）才 addTrack。
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, channels).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                // This is the bytes in one full 16-bit block. For stereo that is 2 × 7_680 × 2 =
                // 30_720, which matches the pcm array.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, channels * BLOCK_FRAMES * 2)
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(audioFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            var eosQueued = false
            var eosReceived = false
            var drainIdleRounds = 0
            // This holds interleaved 16-bit samples, so a stereo block is 15_360 shorts for 7_680
            // frames.
            val pcm = ShortArray(channels * BLOCK_FRAMES)
            val bufInfo = MediaCodec.BufferInfo()

            // Meta is written now so that a crash mid-segment still leaves the real delay and
            // channel count on disk.
            writeMeta(metaFile, delayMs, channels)   // 首写（失败点之前已知的真值先落盘）
            Log.i(TAG, "HiFi 音轨开始: $SAMPLE_RATE Hz ${channels}ch ${BIT_RATE / 1000}kbps，首帧延迟 ${delayMs}ms")

            while (!degraded && !eosReceived) {
                // A stop request overrides pause, so a paused track can still queue EOS and drain.
                if (paused && !stopRequested) {
                    Thread.sleep(PAUSE_POLL_MS); continue
                }
                // ③ 采集喂入
                if (!eosQueued && !stopRequested) {
                    // read returns a count of shorts across all channels, not frames. A negative
                    // value is an error code.
                    val n = rec.read(pcm, 0, pcm.size)
                    if (n < 0) { fail("AudioRecord.read 错误码 $n"); break }
                    if (n > 0) {
                        // Example: in stereo, n = 15_360 gives framesThis = 7_680.
                        val framesThis = n / channels
                        // The PTS comes from the frames fed before this block, in microseconds.
                        // For example, framesFed = 48_000 gives 1_000_000 µs.
                        val pts = framesFed * 1_000_000L / SAMPLE_RATE
                        // 采集帧同时喂监测（带墙钟戳）
                        val posMs = framesFed * 1000L / SAMPLE_RATE
                        LiveDbMonitor.feedExternal(pcm, SAMPLE_RATE, segmentEpochMs + posMs)
                        // The count advances even if the block is dropped below, so later PTS
                        // values stay aligned to capture time rather than to the samples actually
                        // encoded.
                        framesFed += framesThis
                        val inIdx = codec.dequeueInputBuffer(10_000L)
                        if (inIdx >= 0) {
                            val inBuf = requireNotNull(codec.getInputBuffer(inIdx))
                            inBuf.clear()
                            // Android PCM_16BIT input is read as little-endian by the encoder. The
                            // queued size is n × 2 bytes.
                            inBuf.order(ByteOrder.LITTLE_ENDIAN)
                            inBuf.asShortBuffer().put(pcm, 0, n)
                            codec.queueInputBuffer(inIdx, 0, n * 2, pts, 0)
                        } else {
                            // 输入缓冲不可得时丢弃本块，不阻塞采集
                            Log.w(TAG, "编码器输入缓冲不可得，丢弃 ${framesThis} 帧")
                        }
                    }
                }
                // ④ 停止 → 入队 EOS 帧
                if (stopRequested && !eosQueued) {
                    // If no input buffer is free, the EOS attempt is retried on the next loop
                    // pass. Its PTS is the total duration captured.
                    val inIdx = codec.dequeueInputBuffer(10_000L)
                    if (inIdx >= 0) {
                        codec.queueInputBuffer(
                            inIdx, 0, 0, framesFed * 1_000_000L / SAMPLE_RATE,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                        )
                        eosQueued = true
                    }
                }
                // ⑤ 取编码输出 → 格式回调 addTrack/start、样本回调写入
                var progressed = false
                // The first dequeue waits up to 10 ms. The inner loop then polls with a zero
                // timeout to collect every output that is already ready.
                var outIdx = codec.dequeueOutputBuffer(bufInfo, 10_000L)
                while (true) {
                    when {
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // Only the first format change adds the track. The muxer has to start
                            // after addTrack and before any writeSampleData.
                            if (muxTrack < 0) {
                                muxTrack = muxer.addTrack(codec.outputFormat)
                                muxer.start(); muxerStarted = true
                            }
                            progressed = true
                        }
                        outIdx >= 0 -> {
                            val isEos = bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            val isConfig = bufInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                            // Codec-config buffers are skipped because the muxer already got csd
                            // through outputFormat. Samples that arrive before the muxer has
                            // started are released without being written.
                            if (!isConfig && bufInfo.size > 0 && muxerStarted) {
                                val outBuf = requireNotNull(codec.getOutputBuffer(outIdx))
                                outBuf.position(bufInfo.offset)
                                outBuf.limit(bufInfo.offset + bufInfo.size)
                                muxer.writeSampleData(muxTrack, outBuf, bufInfo)
                            }
                            codec.releaseOutputBuffer(outIdx, false)
                            progressed = true
                            // After EOS the inner loop ends, and the outer condition then ends the
                            // whole run.
                            if (isEos) { eosReceived = true; break }
                        }
                        else -> break   // INFO_TRY_AGAIN_LATER → 本轮取完
                    }
                    outIdx = codec.dequeueOutputBuffer(bufInfo, 0L)
                }
                // EOS 入队后连续多轮无产出 ≈ 编码器卡死，降级不卡死
                if (!progressed && eosQueued) {
                    if (++drainIdleRounds > DRAIN_IDLE_ROUNDS) fail("编码器 EOS 排空超时")
                } else drainIdleRounds = 0
            }
            finish()
        } catch (t: Throwable) {
            // Any throw, including one from Thread.sleep or the codec, turns into a degraded
            // result. If fail already ran, the earlier reason is kept.
            fail("HiFi 音轨异常: ${t.javaClass.simpleName}: ${t.message}")
            finish()
        }
    }

    private fun writeMeta(metaFile: File, delayMs: Long, channels: Int) {
        runCatching {
            // The key=value lines written here are the format parseMeta expects, one key per line.
            metaFile.writeText("delayMs=$delayMs\nsampleRate=$SAMPLE_RATE\nchannels=$channels\n")
        }.onFailure { Log.w(TAG, "meta 文件写入失败（重试合成按 0 延迟处理）: ${it.message}") }
    }

    companion object {
        private const val TAG = "HiFiAudioTrack"
        /**
         * BLOCK_FRAMES / SAMPLE_RATE = 7_680 / 48_000 = 0.16 s per read.
         */
        const val SAMPLE_RATE = 48_000
        const val BIT_RATE = 256_000
        /** 每次 read 块帧数（48kHz ≈ 160ms）。 */
        const val BLOCK_FRAMES = 7_680
        private const val PAUSE_POLL_MS = 50L
        /** stop() join 上限（编码排空收尾，卡死防护）。 */
        private const val STOP_JOIN_TIMEOUT_MS = 15_000L
        /** EOS 排空空转轮数上限，超出判编码器卡死。 */
        private const val DRAIN_IDLE_ROUNDS = 500

        /** 本段 HiFi 音轨源文件路径。 */
        fun audioFileFor(rawDir: File, segmentEpochMs: Long): File =
            File(rawDir, "AUD_$segmentEpochMs.m4a")

        /** 本段 HiFi 音轨旁 meta 文件路径（首帧延迟 + 声道数/采样率）。 */
        fun metaFileFor(rawDir: File, segmentEpochMs: Long): File =
            File(rawDir, "AUD_$segmentEpochMs.meta")

        /** 解析 meta 文件内容：(delayMs, sampleRate, channels)；缺字段/格式错返 null。 */
        fun parseMeta(text: String): Triple<Long, Int, Int>? {
            // Long.MIN_VALUE marks a missing delayMs, so a delay of 0 or a negative delay is still
            // accepted.
            var delay = Long.MIN_VALUE
            var rate = -1
            var ch = -1
            text.lineSequence().forEach { line ->
                val kv = line.split('=', limit = 2)
                if (kv.size == 2) {
                    // Lines whose value is not an integer are skipped without failing. If a key
                    // repeats, the last valid value wins.
                    val v = kv[1].trim().toLongOrNull() ?: return@forEach
                    when (kv[0].trim()) {
                        "delayMs" -> delay = v
                        "sampleRate" -> rate = v.toInt()
                        "channels" -> ch = v.toInt()
                    }
                }
            }
            // Example: "delayMs=120\nsampleRate=48000\nchannels=2" gives (120, 48000, 2). If any
            // key is missing, or the rate or channels are not positive, the result is null.
            if (delay == Long.MIN_VALUE || rate <= 0 || ch <= 0) return null
            return Triple(delay, rate, ch)
        }
    }
}
