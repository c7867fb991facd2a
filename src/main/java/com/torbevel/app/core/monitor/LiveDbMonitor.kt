/*
 * Turns microphone audio or externally fed 16-bit PCM into live sound-level samples and publishes
 * them through companion-level StateFlows: the latest sample, a rolling 60-second history and an
 * active flag. Callers register string reasons with acquire and release, and the holder set
 * decides when capture stops. Capture runs as a coroutine on the IO dispatcher. It opens
 * AudioRecord, reads 160 ms blocks and scores each block with DbCalculator plus the user's
 * dbOffset. While setExternalDriven is on, own capture is stopped and feedExternal pushes samples,
 * scored the same way, into the same flows.
 */
package com.torbevel.app.core.monitor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.torbevel.app.core.analysis.DbCalculator
import com.torbevel.app.core.model.DbSample
import com.torbevel.app.core.settings.SettingsRepository
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 驱动“实时分贝”显示。
 *
 * - 使用持有者 + 引用计数：[acquire]/[release]。多处同时持有时只跑一份，全部释放才停麦。
 * - 自己打开 AudioRecord（仅本对象使用）；外部 PCM 源接管期间（[setExternalDriven]）暂停自采，
 *   接管结束后按当前持有者重新采集。未授予 RECORD_AUDIO 时直接静默（不报错）。
 * - 该瞬时分贝不保存任何东西。
 */
class LiveDbMonitor private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val settingsRepo = SettingsRepository.get(appContext)
    /**
     * SupervisorJob keeps a failed or ended read loop from cancelling the scope, so a later
     * tryStart can launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("live-db-monitor"))
    /**
     * A set keyed by reason means acquiring the same reason twice counts once. For example,
     * acquire("a"), acquire("a"), release("a") leaves the set empty and stops capture.
     */
    private val holders = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** 外部 PCM 源接管时置位，期间暂停自采。 */
    @Volatile private var externalDriven = false

    /**
     * Read and written only from stop and tryStart, which run under this object's lock.
     */
    private var monitorJob: Job? = null
    /**
     * Volatile because readLoop assigns it on an IO thread, while stop reads it on the caller's
     * thread.
     */
    @Volatile private var audioRecord: AudioRecord? = null

    /**
     * 持有者加入：尝试启动监测；已在运行则仅登记。
     */
    @Synchronized
    private fun onAcquire(reason: String) {
        holders.add(reason)
        Log.d(TAG, "acquire($reason)，持有者=$holders")
        // Safe to call when already running, because tryStart returns early while the job is
        // active.
        tryStart()
    }

    /**
     * 持有者撤下：无人持有时才真正停监测。
     */
    @Synchronized
    private fun onRelease(reason: String) {
        holders.remove(reason)
        Log.d(TAG, "release($reason)，持有者=$holders")
        if (holders.isEmpty()) stop()
    }

    private fun hasAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** 仅“未被外部源接管 + 有权限 + 尚未运行”才真正起录。 */
    private fun tryStart() {
        // A holder acquired during external takeover is registered but not started; capture begins
        // once onSetExternalDriven(false) calls tryStart.
        if (externalDriven) {
            Log.d(TAG, "外部源驱动中，自采暂停")
            return
        }
        if (!hasAudioPermission()) {
            Log.i(TAG, "RECORD_AUDIO 未授权，实时 dB 暂不启动（授权后重新进入页面即可）")
            return
        }
        // A loop that exited early, for example when the mic was unavailable, is no longer active,
        // so a later acquire retries.
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch { readLoop() }
    }

    /**
     * 外部 PCM 源接管/释放实时 dB：接管时停止自采，释放后按当前持有者重新尝试启动。
     */
    @Synchronized
    private fun onSetExternalDriven(active: Boolean) {
        // Repeated calls with the same value do nothing, so stop is not run twice.
        if (externalDriven == active) return
        externalDriven = active
        Log.d(TAG, "externalDriven=$active，持有者=$holders")
        // Taking over calls stop, which also clears both histories and the published flows. Letting
        // go restarts capture only while some holder still wants it.
        if (active) stop() else if (holders.isNotEmpty()) tryStart()
    }

    /**
     * 外部 PCM 块的历史窗口（入口为 [LiveDbMonitor.feedExternal]）——与 [readLoop] 同一公式与同一
     * StateFlow。
     */
    private val externalHistory = ArrayDeque<DbSample>()

    private fun onFeedExternal(pcmShorts: ShortArray, sampleRate: Int, epochMs: Long, length: Int) {
        // Out-of-range lengths fall back to the whole array. For a 320-sample array, -1 gives 320
        // and 500 gives 320, while 200 stays 200.
        val len = if (length in 1..pcmShorts.size) length else pcmShorts.size
        // An empty array yields len 0 and publishes nothing.
        if (len <= 0) return
        val db = DbCalculator.estimateSplDb(pcmShorts, settingsRepo.current.dbOffset, 0, len)
        val sample = DbSample(epochMs, db)
        _latest.value = sample
        synchronized(externalHistory) {
            externalHistory.addLast(sample)
            // Trimming uses the sample's own timestamp, not the wall clock. With epochMs 100000,
            // samples older than 40000 are dropped.
            val cutoff = epochMs - HISTORY_MS
            while (externalHistory.isNotEmpty() && externalHistory.first().timeMs < cutoff) {
                externalHistory.removeFirst()
            }
            _history.value = externalHistory.toList()
        }
    }

    @Synchronized
    private fun stop() {
        // cancel only requests an end. Stopping and releasing the record here frees the mic
        // without waiting for the loop. runCatching keeps any exception from those calls from
        // escaping.
        monitorJob?.cancel()
        monitorJob = null
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null
        // Clearing the flows means observers see "no reading" instead of a stale value after the
        // last release.
        _active.value = false
        _latest.value = null
        _history.value = emptyList()
        synchronized(externalHistory) { externalHistory.clear() }
    }

    private suspend fun readLoop() {
        val sampleRate = 16000
        // getMinBufferSize reports failure as a negative error code, which is checked below, and
        // any throw ends the loop silently.
        val minBuf = try {
            AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "getMinBufferSize 失败: ${t.message}")
            return
        }
        // 麦克风不可用时静默退出。
        if (minBuf <= 0) {
            Log.w(TAG, "AudioRecord 不可用（minBuffer=$minBuf），实时 dB 退出")
            return
        }
        val record = try {
            @Suppress("MissingPermission")
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 2,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "AudioRecord 构造失败（麦克风可能被录像独占）: ${t.message}")
            return
        }
        // The constructor can return without throwing yet leave the record uninitialized, so the
        // state is checked before use.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "AudioRecord 初始化失败，实时 dB 不可用")
            runCatching { record.release() }
            return
        }
        // Published so that stop can halt this record from another thread.
        audioRecord = record
        try {
            record.startRecording()
            // startRecording 不抛异常也可能未进入 RECORDING；校验真实状态，未录制则退出。
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Log.w(TAG, "startRecording 未进入 RECORDING（麦克风冲突？），实时 dB 退出")
            } else {
                _active.value = true
                Log.i(TAG, "实时 dB 监测已启动")

                // 16000 / 1000 * 160 = 2560 samples, which is 160 ms at 16 kHz.
                val blockSize = sampleRate / 1000 * 160 // 160ms 一块
                val buffer = ShortArray(blockSize)
                // Local to this launch, so each restart begins with an empty history.
                val history = ArrayDeque<DbSample>()
                // Cancellation is seen between blocks and right after each read, so a block read
                // across a cancel is dropped.
                while (currentCoroutineContext().isActive) {
                    val read = record.read(buffer, 0, blockSize)
                    // A stop during the blocking read has already cleared the flows.
                    if (!currentCoroutineContext().isActive) break
                    // AudioRecord.read returns negative error codes, and any of them ends the
                    // loop.
                    if (read < 0) {
                        Log.w(TAG, "AudioRecord.read 错误码 $read，实时 dB 退出")
                        break
                    }
                    if (read == 0) continue
                    val now = System.currentTimeMillis()
                    // dbOffset is read on every block, so a settings change applies to the next
                    // sample.
                    val db = DbCalculator.estimateSplDb(buffer, settingsRepo.current.dbOffset, 0, read)
                    val sample = DbSample(now, db)
                    _latest.value = sample
                    history.addLast(sample)
                    val cutoff = now - HISTORY_MS
                    while (history.isNotEmpty() && history.first().timeMs < cutoff) history.removeFirst()
                    _history.value = history.toList()
                }
            }
        } catch (t: Throwable) {
            Log.i(TAG, "实时 dB 读循环结束: ${t.javaClass.simpleName}: ${t.message}")
        } finally {
            // Runs on every exit path, so active never stays true after the loop ends.
            _active.value = false
            runCatching { record.stop() }
            runCatching { record.release() }
            // 仅清理自己这份
            if (audioRecord === record) audioRecord = null
        }
    }

    companion object {
        private const val TAG = "LiveDbMonitor"
        private const val HISTORY_MS = 60_000L

        @Volatile
        private var INSTANCE: LiveDbMonitor? = null

        private fun get(context: Context): LiveDbMonitor =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: LiveDbMonitor(context).also { INSTANCE = it }
            }

        /**
         * The flows live in the companion, so UI can collect them before any instance exists.
         */
        private val _latest = MutableStateFlow<DbSample?>(null)
        val latest: StateFlow<DbSample?> = _latest.asStateFlow()

        private val _history = MutableStateFlow<List<DbSample>>(emptyList())
        val history: StateFlow<List<DbSample>> = _history.asStateFlow()

        private val _active = MutableStateFlow(false)
        val active: StateFlow<Boolean> = _active.asStateFlow()

        /** 登记持有者并尝试启动。未授权则静默不启动。 */
        fun acquire(context: Context, reason: String) = get(context).onAcquire(reason)

        /** 撤下持有者；无其它持有者才停麦。 */
        fun release(reason: String) {
            // A release with no instance, or for an unknown reason, changes nothing.
            INSTANCE?.onRelease(reason)
        }

        /**
         * 外部 PCM 源接管/释放实时 dB。
         * 接管期间自采麦暂停；接管结束后自采按当前持有者恢复。
         */
        fun setExternalDriven(context: Context, active: Boolean) = get(context).onSetExternalDriven(active)

        /**
         * 外部 PCM 块上屏：16bit 单声道同公式算 dB，上屏 [latest]/[history]。
         * [length] 指定块内有效样本数；-1 或越界时按整块。尚无实例时忽略。
         */
        fun feedExternal(pcmShorts: ShortArray, sampleRate: Int, epochMs: Long, length: Int = -1) {
            // Blocks fed before any acquire or setExternalDriven created the instance are dropped.
            INSTANCE?.onFeedExternal(pcmShorts, sampleRate, epochMs, length)
        }
    }
}
