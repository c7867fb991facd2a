/*
 * Runs a foreground service that records video as consecutive timed segments and hands each
 * finished segment to a single-threaded pipeline, so recording never waits for analysis. runLoop
 * calls recordOneSegment, may move the file into retained/, and then launches processSegment on
 * pipelineScope. processSegment muxes HiFi audio when present, detects events and cuts clips
 * through processEvent. The loop, the protection watchdog and start commands share the companion
 * state flow and the volatile flags stopRequested, paused and sessionCounter. onCreate queues
 * leftover raw segments and unwatermarked events ahead of any new segment. A stop sets
 * stopRequested, lets the current segment finalize, then drains the pipeline before stopSelf.
 */
package com.torbevel.app.core.record

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.Preview
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.torbevel.app.core.analysis.AudioAnalyzer
import com.torbevel.app.core.analysis.EventDetector
import com.torbevel.app.core.analysis.NoAudioTrackException
import com.torbevel.app.core.analysis.OnlineEvent
import com.torbevel.app.core.analysis.OnlineEventTracker
import com.torbevel.app.core.analysis.SplitPolicy
import com.torbevel.app.core.clip.ClipExtractor
import com.torbevel.app.core.clip.WatermarkBurner
import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.model.AppSettings
import com.torbevel.app.core.model.DbSample
import com.torbevel.app.core.model.DetectedEvent
import com.torbevel.app.core.model.NoiseEvent
import com.torbevel.app.core.model.RecordingState
import com.torbevel.app.core.monitor.LiveDbMonitor
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.core.storage.StorageManager
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

/**
 * 分段录像前台服务：循环录制分段，每段录完后交给单线程流水线异步分析，
 * 切出事件片段（无损版先登记，再生成水印版）。录制循环从不等待流水线。
 */
class RecordingService : LifecycleService() {

    /**
     * Holds state that outlives any one service instance: the public state flow and the static
     * start, stop and preview entry points, which reach the running service through
     * serviceInstance.
     */
    companion object {
        private const val TAG = "RecordingService"

        const val ACTION_TOGGLE_PAUSE = "com.torbevel.app.action.TOGGLE_PAUSE"
        const val ACTION_STOP = "com.torbevel.app.action.STOP"

        /** 录制中轮询进度的间隔。 */
        private const val POLL_INTERVAL_MS = 200L

        /** 分段失败后的重试退避。 */
        private const val MAX_BACKOFF_MS = 60_000L
        /**
         * A failed segment is retried after INITIAL_BACKOFF_MS, and the wait doubles on each
         * consecutive failure up to MAX_BACKOFF_MS: 5, 10, 20, 40, then 60 s and 60 s again.
         */
        private const val INITIAL_BACKOFF_MS = 5_000L

        /** 测试模式下的分段时长（分钟）。 */
        private const val TEST_SEGMENT_MINUTES = 0.5

        /** 等待段封完成（Finalize）的超时。 */
        private const val FINALIZE_TIMEOUT_MS = 60_000L

        /** 停止后等待流水线排空的最长时间。 */
        private const val SHUTDOWN_DRAIN_MS = 120_000L

        /** 单个分贝样本覆盖的时长。 */
        internal const val ANALYSIS_WINDOW_MS = 200L

        /** 保护检测（温度、存储）的间隔。 */
        private const val PROTECTION_INTERVAL_MS = 60_000L
        /**
         * The two values form a hysteresis band. The alert fires once at 45 °C or above and
         * re-arms only after a reading below 42 °C, so a reading that swings around 45 does not
         * repeat the notification.
         */
        private const val OVERHEAT_NOTIFY_C = 45.0
        private const val OVERHEAT_RESET_C = 42.0

        /** 整机可用存储低于此值时自动停止录像（1 GiB）。 */
        private const val STORAGE_STOP_BYTES = 1_073_741_824L

        /** 在线占位事件的 id 前缀。 */
        private const val PENDING_ID_PREFIX = "PEND_"

        /**
         * Written on the main thread and, through onEventProduced, on the pipeline thread. It
         * lives in the companion, so onDestroy must reset it to Idle explicitly.
         */
        private val _state = MutableStateFlow<RecordingState>(RecordingState.Idle)
        val state: StateFlow<RecordingState> = _state

        /** 实时分贝，由 LiveDbMonitor 提供。 */
        val liveDb: StateFlow<DbSample?> get() = LiveDbMonitor.latest
        val liveDbHistory: StateFlow<List<DbSample>> get() = LiveDbMonitor.history

        private const val WAKE_LOCK_TAG = "torbevel:recording"
        /**
         * This is the key the service passes to LiveDbMonitor.acquire and release. It is released
         * while a HiFi track drives the monitor and acquired again afterwards.
         */
        private const val LIVE_DB_REASON = "service"

        /** 先置为"启动中"，再启动前台服务。 */
        fun start(context: Context) {
            // Set before the service exists, so observers see Starting at once. Within this file,
            // wasRecording is cleared only by ACTION_STOP and by the storage guard.
            _state.value = RecordingState.Starting
            SettingsRepository.get(context).wasRecording = true
            ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java))
        }

        fun stop(context: Context) {
            // Sent as a start command, so a running service handles it in onStartCommand. If no
            // service is running, this creates one, which then drains the pipeline and stops
            // itself.
            context.startService(
                Intent(context, RecordingService::class.java).setAction(ACTION_STOP),
            )
        }

        /**
         * Set in onCreate and cleared in onDestroy. Preview calls made while it is null are
         * dropped silently.
         */
        @Volatile private var serviceInstance: RecordingService? = null

        fun attachPreview(provider: Preview.SurfaceProvider) {
            serviceInstance?.attachPreviewInternal(provider)
        }

        fun detachPreview() {
            serviceInstance?.detachPreviewInternal()
        }
    }

    private val analyzer = AudioAnalyzer()
    override fun onBind(intent: Intent): IBinder? = super.onBind(intent)
    private val clipExtractor = ClipExtractor()
    private val burner = WatermarkBurner()

    private lateinit var settingsRepo: SettingsRepository
    private lateinit var storage: StorageManager
    private lateinit var eventsRepo: EventsRepository
    private lateinit var camera: CameraController

    /** 分段流水线：单线程执行器，段按提交顺序依次处理。 */
    private val pipelineDispatcher: ExecutorCoroutineDispatcher =
        Executors
            .newSingleThreadExecutor { r -> Thread(r, "segment-pipeline") }
            .asCoroutineDispatcher()
    /**
     * The SupervisorJob keeps one failing segment coroutine from cancelling the others. Its
     * children are the jobs that scheduleShutdownDrain waits on.
     */
    private val pipelineScope = CoroutineScope(SupervisorJob() + pipelineDispatcher)

    private var loopJob: Job? = null
    private var drainJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * startForeground is called once per service instance. Later start commands skip it.
     */
    @Volatile private var startedInForeground = false
    @Volatile private var stopRequested = false
    /**
     * Passed to stopSelf(startId). A start command that arrives after the drain began has a newer
     * id, so the service is not stopped under it.
     */
    private var lastStartId = 0
    private var segmentIndex = 0
    /**
     * Incremented on every loop start. runLoop's finally block and the watchdog compare against it
     * to detect that a newer session has taken over.
     */
    private var sessionCounter = 0
    /**
     * Counts events registered over the whole service lifetime. It is not reset per loop and is
     * incremented from the pipeline thread.
     */
    private var eventsProduced = 0
    @Volatile private var paused = false
    /** 当前段的规划时长，暂停恢复后用于重建 Recording 状态。 */
    private var currentPlannedDurationMs = 0L

    /**
     * Non-null only while a HiFi segment is recording. handleTogglePause pauses and resumes it
     * together with the camera.
     */
    @Volatile private var activeHiFiTrack: HiFiAudioTrack? = null

    /** 基于实时分贝的在线事件跟踪。 */
    private var onlineEventJob: Job? = null
    /**
     * Published by the online tracking coroutine. recordOneSegment reads it to decide on an early,
     * event-driven segment close.
     */
    @Volatile private var onlineTracker: OnlineEventTracker? = null
    /** 最近一次事件驱动提前封包的时刻。 */
    @Volatile private var lastEarlyCloseMs: Long = 0L
    private var protectionJob: Job? = null
    private var powerReceiver: BroadcastReceiver? = null
    /**
     * Reset at each session start, so a new session can alert again even if the previous one
     * already did.
     */
    @Volatile private var overheatNotified = false

    override fun onCreate() {
        super.onCreate()
        settingsRepo = SettingsRepository.get(this)
        storage = StorageManager.get(this)
        eventsRepo = EventsRepository.get(this)
        camera = CameraController(this)
        // Directories are created before retryOrphanSegments and cleanOrphanHiFiFiles list raw/
        // and retained/.
        storage.ensureDirs()
        AppNotifications.ensureChannels(this)
        serviceInstance = this

        // The wake lock and the live dB monitor are held for the whole service lifetime, whether
        // or not a recording loop is running.
        acquireWakeLock()
        LiveDbMonitor.acquire(this, LIVE_DB_REASON)
        startOnlineEventTracking()

        // Prunes retained segments by the configured retention hours. A failure here is ignored so
        // that startup recovery still runs.
        runCatching { storage.cleanRetained(settingsRepo.current.rawRetainHours) }
        // 重新处理上次遗留在 raw/ 中的分段。
        retryOrphanSegments()
        // 补全缺失水印版的事件。
        repairUnmarkedEvents()
    }

    /**
     * Every command, including stop and toggle, acquires the live dB reason again and records
     * startId for the final stopSelf.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        lastStartId = startId
        LiveDbMonitor.acquire(this, LIVE_DB_REASON)

        // After a sticky restart the intent is null. It falls through to the start path and begins
        // a new loop.
        when (intent?.action) {
            ACTION_TOGGLE_PAUSE -> handleTogglePause()
            ACTION_STOP -> {
                // 用户主动停止：清除 wasRecording，封完当前段后循环自行结束。
                settingsRepo.wasRecording = false
                stopRequested = true
                // The camera finalizes the current segment early. The poll loop in
                // recordOneSegment sees stopRequested, then waits for Finalize and returns the
                // segment normally.
                camera.stopCurrent()
                updateNotification()
                // With no loop running (the stop created the service), no loop end schedules the drain.
                if (loopJob?.isActive != true) scheduleShutdownDrain()
                return START_NOT_STICKY
            }
            else -> {}
        }

        // startInForegroundSafely stops the service itself on failure, so no loop is started in
        // that case.
        if (!startedInForeground) {
            if (!startInForegroundSafely()) return START_NOT_STICKY
            startedInForeground = true
        }
        // A loop that is running and not stopping is left alone, so repeated start intents do not
        // interrupt recording.
        if (loopJob?.isActive != true) {
            startNewLoop()
        } else if (stopRequested) {
            // 停止流程尚未结束时又收到启动请求：取消旧循环并重新开始。
            Log.i(TAG, "停止流程中收到新的启动请求，抢占重启")
            // startNewLoop bumps sessionCounter before the cancelled loop's finally block runs.
            // That block therefore skips stopProtection, and the drain it schedules sees the new
            // active loopJob and does not stop the service.
            loopJob?.cancel()
            startNewLoop()
        }
        // START_STICKY lets the system recreate the service with a null intent, which restarts
        // recording.
        return START_STICKY
    }

    /**
     * Clears stop and pause flags, opens a new session number, restarts protection for it, and
     * launches runLoop on the main-thread lifecycle scope.
     */
    private fun startNewLoop() {
        stopRequested = false
        paused = false
        _state.value = RecordingState.Starting
        sessionCounter++
        val mySession = sessionCounter
        startProtection(mySession)
        loopJob = lifecycleScope.launch { runLoop(mySession) }
    }

    override fun onDestroy() {
        // Set first so that a loop or watchdog still running exits at its next check.
        stopRequested = true
        serviceInstance = null
        stopProtection()
        runCatching { loopJob?.cancel() }
        runCatching { drainJob?.cancel() }
        runCatching { onlineEventJob?.cancel() }
        onlineEventJob = null
        LiveDbMonitor.release(LIVE_DB_REASON)
        // 取消流水线并关闭其线程。
        pipelineScope.cancel()
        // Closing the dispatcher shuts down the segment-pipeline executor thread.
        runCatching { pipelineDispatcher.close() }
        camera.release()
        releaseWakeLock()
        // The companion flow outlives the service, so observers would otherwise keep seeing the
        // last Recording or Error state.
        _state.value = RecordingState.Idle
        super.onDestroy()
    }

    // ===== 录制循环 =====

    private suspend fun runLoop(mySession: Int) {
        // The outer try makes the finally block run on every exit: bind failure, a normal stop, or
        // cancellation.
        try {
            try {
                // A bind failure ends the session with an Error state. The finally block still
                // schedules the drain, so the service stops.
                camera.bindAndWait(this@RecordingService)
            } catch (t: Throwable) {
                Log.e(TAG, "相机绑定失败", t)
                _state.value = RecordingState.Error(
                    "相机绑定失败: ${t.message ?: t.javaClass.simpleName}",
                    System.currentTimeMillis(),
                    eventsProduced,
                )
                return
            }

            var backoffMs = INITIAL_BACKOFF_MS

            // stopRequested is checked here only between segments. A stop that arrives mid-segment
            // is handled inside recordOneSegment's poll loop.
            while (!stopRequested) {
                val recording = try {
                    // Both a null result and a non-cancellation throwable lead to the backoff
                    // branch below.
                    recordOneSegment()
                } catch (ce: CancellationException) {
                    // 协程取消属正常控制流，必须向外传播。
                    throw ce
                } catch (t: Throwable) {
                    Log.e(TAG, "分段录像异常", t)
                    _state.value = RecordingState.Error(
                        "分段录像异常: ${t.message ?: t.javaClass.simpleName}",
                        System.currentTimeMillis(), eventsProduced,
                    )
                    null
                }
                if (recording != null) {
                    // One successful segment resets the backoff, so the next failure waits 5 s
                    // again.
                    backoffMs = INITIAL_BACKOFF_MS

                    val settings = settingsRepo.current
                    val seg = recording.file
                    var activeFile = seg
                    var activeRetained = false
                    // With retention on, the segment moves into retained/ immediately and is
                    // marked in flight. processSegment is then called with alreadyRetained true
                    // and does not move or delete it itself.
                    if (settings.rawRetainHours > 0.0) {
                        val room = File(storage.retainedDir, seg.name)
                        if (seg.renameTo(room)) {
                            // 已移入 retained/，处理期间标记为处理中。
                            storage.markInFlight(room)
                            activeFile = room
                            activeRetained = true
                        } else {
                            Log.w(TAG, "段移入 retained/ 失败，按原路径处理: ${seg.name}")
                        }
                    }

                    // 提交流水线异步处理，录制循环不等待。
                    // These are fixed vals for the launched coroutine. The pipeline is
                    // single-threaded, so segments are processed in submission order.
                    val assignedFile = activeFile
                    val wasRetained = activeRetained
                    // Each segment gets its own coroutine on the single pipeline thread, so
                    // segments queued by onCreate recovery are processed before these.
                    pipelineScope.launch {
                        runLoopSegment(assignedFile, wasRetained, recording.hifi)
                    }
                } else {
                    // A stop during a failure skips the backoff wait and ends the loop at once.
                    if (stopRequested) break
                    delay(backoffMs)
                    // Example: after failures at 40 s, the next wait is min(80 s, 60 s) = 60 s.
                    backoffMs = minOf(backoffMs * 2, MAX_BACKOFF_MS)
                }
                // 段边界：刷新画质绑定并在需要时重绑，失败留待下一段边界重试。
                try {
                    // Quality changes are applied only between segments, so no file in progress is
                    // interrupted.
                    camera.refreshQualityBinding()
                    camera.rebindIfPending(this@RecordingService)
                } catch (t: Throwable) {
                    Log.w(TAG, "段边界重绑失败，下一段边界重试", t)
                }
            }

            // Reached only on a normal exit. The bind-failure return skips it, which leaves the
            // Error state visible.
            _state.value = RecordingState.Idle
        } finally {
            // 已有新会话时不撤销它的保护。
            if (mySession == sessionCounter) stopProtection()
            // Runs on every exit, including cancellation by a newer session. The drain itself
            // decides whether to stop the service.
            scheduleShutdownDrain()
        }
    }

    /** 循环结束后等待流水线排空，再停止服务。 */
    private fun scheduleShutdownDrain() {
        drainJob = lifecycleScope.launch {
            // Takes a snapshot of the pipeline children at launch. Segments submitted later are
            // not waited for.
            val drainJobs = pipelineScope.coroutineContext[Job]?.children?.toList().orEmpty()
            if (drainJobs.isNotEmpty()) {
                // Waits at most SHUTDOWN_DRAIN_MS (2 minutes). On timeout the service still
                // proceeds to stopSelf, which cancels the remaining work in onDestroy.
                withTimeoutOrNull(SHUTDOWN_DRAIN_MS) { joinPendingJobs(drainJobs) }
            }
            // 期间若已启动新的录制循环则不停服。
            if (loopJob?.isActive != true) stopSelf(lastStartId)
        }
    }

    /** 录一段：计时（暂停不计），可被事件驱动提前封包；失败返回 null。 */
    private suspend fun recordOneSegment(): SegmentRecording? {
        val settings = settingsRepo.current
        val segmentMinutes = if (settings.testMode) TEST_SEGMENT_MINUTES else settings.segmentMinutes
        // Minutes may be fractional. Test mode's 0.5 gives 30_000 ms, and a setting of 10 gives
        // 600_000 ms.
        val segmentMs = (segmentMinutes * 60_000).toLong()

        val segEpochMs = System.currentTimeMillis()
        // The epoch in the name is parsed back by parseSegmentEpochMs. It is the time base for
        // event ids, event epochs and the HiFi AUD_ files.
        val segFile = File(storage.rawDir, "SEG_$segEpochMs.mp4")

        val finalEvent = CompletableDeferred<VideoRecordEvent.Finalize>()
        // The camera calls back with the Finalize event. The deferred records it so it can be
        // awaited after stopCurrent.
        val started = camera.startSegment(segFile) { ev -> finalEvent.complete(ev) }
        // Returning null sends runLoop into its backoff branch.
        if (!started) {
            _state.value = RecordingState.Error("相机尚未就绪", System.currentTimeMillis(), eventsProduced)
            return null
        }

        // HiFi 模式：由独立音轨采集，实时分贝监测改为外部驱动。
        if (camera.isHiFiActive) {
            // While a HiFi segment records, the monitor is switched to external driving and the
            // service's own reason is dropped. The track writes its AUD_ audio and meta files in
            // raw/ under the same epoch.
            LiveDbMonitor.setExternalDriven(this, true)
            LiveDbMonitor.release(LIVE_DB_REASON)
            val track = HiFiAudioTrack(this)
            track.start(segEpochMs, HiFiAudioTrack.audioFileFor(storage.rawDir, segEpochMs), HiFiAudioTrack.metaFileFor(storage.rawDir, segEpochMs))
            activeHiFiTrack = track
        }

        // Counts segments started over the service lifetime. The value appears in the recording
        // notification.
        segmentIndex++
        currentPlannedDurationMs = segmentMs
        paused = false
        updateNotification()
        _state.value = RecordingState.Recording(segFile.name, segEpochMs, segmentMs, eventsProduced)

        var hifiResult: HiFiAudioTrack.Result? = null
        try {
            // accumulated adds only unpaused time, measured with elapsedRealtime in steps of about
            // 200 ms. A 2-minute pause therefore makes a 10-minute segment's file span about 12
            // minutes.
            var accumulated = 0L
            var lastTick = SystemClock.elapsedRealtime()
            while (accumulated < segmentMs && !stopRequested) {
                delay(POLL_INTERVAL_MS)
                val now = SystemClock.elapsedRealtime()
                // The real elapsed delta is used rather than POLL_INTERVAL_MS, because delay can
                // overshoot.
                val delta = now - lastTick
                lastTick = now
                if (!paused) {
                    // Reads the volatile tracker once, so the null check and the call use the same
                    // instance.
                    val tracker = onlineTracker
                    if (tracker != null && SplitPolicy.shouldSplit(
                            System.currentTimeMillis(), tracker.lastAboveThresholdMs,
                            tracker.lastEventCoreEndMs, settings, accumulated, lastEarlyCloseMs,
                        )
                    ) {
                        // Recorded before breaking, so the split checks of later segments receive
                        // the time of this close.
                        lastEarlyCloseMs = System.currentTimeMillis()
                        Log.i(TAG, "事件驱动提前封包: ${segFile.name} 已录 ${accumulated}ms，距最近超阈样本 ${System.currentTimeMillis() - tracker.lastAboveThresholdMs}ms")
                        break
                    }
                    accumulated += delta
                }
            }

            // Runs on every exit from the poll loop: planned duration reached, stop requested, or
            // event split.
            camera.stopCurrent()
            // Waits up to 60 s for the Finalize callback. On timeout, a file left in raw/ is
            // picked up only by retryOrphanSegments at the next onCreate.
            val finalEv = withTimeoutOrNull(FINALIZE_TIMEOUT_MS) { awaitFinalize(finalEvent) }
            if (finalEv == null) {
                _state.value = RecordingState.Error("段封完成超时: ${segFile.name}", System.currentTimeMillis(), eventsProduced)
                return null
            }
            // On a recorder error the segment is reported as failed and not submitted, even though
            // a file may exist.
            if (finalEv.hasError()) {
                val cause = finalEv.cause
                Log.e(TAG, "段录像错误(code=${finalEv.error}): ${segFile.name}", cause)
                _state.value = RecordingState.Error("段录像错误[${finalEv.error}]: ${cause?.message ?: "未知错误"}", System.currentTimeMillis(), eventsProduced)
                return null
            }
        } finally {
            // 无论成败都停止 HiFi 音轨，并把分贝监测交还给 LiveDbMonitor。
            activeHiFiTrack?.let { track ->
                hifiResult = track.stop()
                // Acquires the service reason again before ending external driving, so the monitor
                // is held throughout the handover. This finally block also runs on early returns
                // and on cancellation.
                LiveDbMonitor.acquire(this, LIVE_DB_REASON)
                LiveDbMonitor.setExternalDriven(this, false)
            }
            // Cleared on every exit, so a later pause toggle cannot reach a stopped track.
            activeHiFiTrack = null
        }
        // The HiFi result goes along with the file, so the pipeline can mux without rereading the
        // meta file.
        return SegmentRecording(segFile, hifiResult)
    }

    /**
     * Toggles paused even when no segment is active. The state flow changes only between Recording
     * and Paused.
     */
    private fun handleTogglePause() {
        val s = _state.value
        if (!paused) {
            paused = true
            camera.pause()
            activeHiFiTrack?.pause()
            // The Paused state keeps the file and start epoch, so the Recording state rebuilt on
            // resume can carry them forward.
            if (s is RecordingState.Recording) {
                _state.value = RecordingState.Paused(s.segmentFile, s.segmentStartEpochMs, s.eventsProduced)
            }
        } else {
            paused = false
            camera.resume()
            activeHiFiTrack?.resume()
            if (s is RecordingState.Paused) {
                // 恢复时用当前段的规划时长重建 Recording 状态。
                _state.value = RecordingState.Recording(s.segmentFile, s.segmentStartEpochMs, currentPlannedDurationMs, s.eventsProduced)
            }
        }
        updateNotification()
    }

    // ===== 启动期恢复 =====

    /** 删除 raw/ 中找不到对应分段的 HiFi 中间件（AUD_*.m4a / AUD_*.meta）。 */
    private fun cleanOrphanHiFiFiles() {
        // Segment names are collected from both raw/ and retained/, because a segment moved to
        // retained/ keeps its AUD_ files in raw/.
        val knownSegs = (storage.rawDir.listFiles()?.map { it.name }.orEmpty() +
            storage.retainedDir.listFiles()?.map { it.name }.orEmpty()).toSet()
        storage.rawDir.listFiles { f -> f.isFile && f.name.startsWith("AUD_") &&
                (f.name.endsWith(".m4a") || f.name.endsWith(".meta"))
        }?.forEach { f ->
            val epoch = f.name.removePrefix("AUD_").substringBefore('.').toLongOrNull()
            // Example: AUD_123.meta is kept only while SEG_123.mp4 exists in either directory. A
            // name whose epoch cannot be parsed is always deleted.
            if (epoch == null || "SEG_$epoch.mp4" !in knownSegs) {
                runCatching { f.delete() }
                Log.w(TAG, "清理无主 HiFi 中间件: ${f.name}")
            }
        }
    }

    /**
     * Segments are sorted by name epoch so they are reprocessed oldest first. Unparseable names
     * sort last through Long.MAX_VALUE.
     */
    private fun retryOrphanSegments() {
        // 只处理 SEG_*.mp4，HiFi 中间件另行清理。
        val orphans = storage.rawDir.listFiles { f ->
            f.isFile && f.name.startsWith("SEG_") && f.name.endsWith(".mp4")
        }?.sortedBy { StorageManager.parseSegmentEpochMs(it.name) ?: Long.MAX_VALUE } ?: return
        if (orphans.isNotEmpty()) {
            Log.i(TAG, "发现 ${orphans.size} 个遗留段，重新处理")
            // alreadyRetained is false because these files sit in raw/. After success they are
            // moved to retained/ or deleted according to the current settings.
            orphans.forEach { pipelineScope.launch { processSegment(it, alreadyRetained = false) } }
        }
        // Sidecars whose segment still exists are kept, so the orphans queued above can still be
        // muxed.
        cleanOrphanHiFiFiles()
    }

    /** 为无损片段仍在、但缺少水印版的事件补做水印版。 */
    private fun repairUnmarkedEvents() {
        // An event qualifies when its watermarked path or hash is empty but its lossless clip
        // still exists on disk.
        val missing = eventsRepo.current.filter { (it.markedClipPath.isEmpty() || it.markedSha256.isEmpty()) && File(it.rawClipPath).isFile }
        if (missing.isEmpty()) return
        Log.i(TAG, "发现 ${missing.size} 个缺水印版事件，尝试补全")
        // Queued on the pipeline thread behind the orphan segments.
        missing.forEach { pipelineScope.launch { repairEvent(it) } }
    }

    private suspend fun repairEvent(event: NoiseEvent) {
        try {
            val settings = settingsRepo.current
            val rawClip = File(event.rawClipPath)
            // The lossless clip itself is analyzed, so sample times are relative to the clip
            // start, the same base processEvent uses for its window samples.
            val analysis = analyzer.analyze(rawClip, settings.dbOffset)
            val markedFile = File(storage.eventsMarkedDir, "${event.id}_marked.mp4")
            burner.burn(rawClip, event.startTimeEpochMs, settings.locationLabel, analysis.samples, markedFile)
            eventsRepo.add(event.copy(markedClipPath = markedFile.absolutePath, markedSha256 = storage.sha256(markedFile)))
            Log.i(TAG, "水印版补全成功: ${event.id}")
        } catch (t: Throwable) {
            // markedClipPath stays empty, so the next onCreate selects this event again.
            Log.w(TAG, "水印版补全失败（下次启动重试）: ${event.id}: ${t.message}")
        }
    }

    // ===== 分段流水线 =====

    /**
     * 处理一段：（HiFi 段先合成音轨）→ 分析 → 逐个事件切片登记 → 原始段按保留设置移入 retained/ 或删除。
     * alreadyRetained：该段已在 retained/ 中并被标记为处理中，处理结束时取消标记。
     * hifi：本段 HiFi 录制结果；为 null 时从磁盘上的中间件判断是否为 HiFi 段。
     */
    suspend fun processSegment(segFile: File, alreadyRetained: Boolean, hifi: HiFiAudioTrack.Result? = null) {
        // Any throwable, cancellation included, lands in the outer catch and moves a retained
        // segment back to raw/. The finally block always clears the in-flight mark.
        try {
            val settings = settingsRepo.current
            // An unparseable name returns with the file left where it is. The finally block still
            // runs.
            val segEpochMs = StorageManager.parseSegmentEpochMs(segFile.name) ?: return

            // A live HiFi result marks the segment directly. For an orphan retry, the hifi
            // argument is null and the sidecar files in raw/ decide.
            if (hifi != null || isHiFiSegmentFile(segFile)) {
                if (muxHiFiSegment(segFile, hifi) == null) {
                    // 音轨正常采集但合成失败：保留待重试；否则按无声段处理。
                    if (hifi != null && !hifi.degraded) {
                        moveBackToRaw(segFile, alreadyRetained, "HiFi 段合成失败，保留待重试")
                    } else {
                        parkSilentHiFiSegment(segFile)
                    }
                    return
                }
                // 合成成功：segFile 已带音轨，继续走普通流程。
            }

            val analysis = try {
                // The segment is deleted from wherever it is, raw/ or retained/, and produces no
                // events.
                analyzer.analyze(segFile, settings.dbOffset)
            } catch (e: NoAudioTrackException) {
                Log.e(TAG, "段无音频轨，删除: ${segFile.name}", e)
                segFile.delete()
                return
            }

            // Event times are milliseconds relative to the segment start. processEvent adds
            // segEpochMs to them.
            val events = EventDetector.detect(analysis.samples, analysis.durationMs, settings)

            // 单个事件失败不影响其它事件。
            var anyEvtFailed = false
            for (ev in events) {
                try {
                    processEvent(segFile, segEpochMs, ev, analysis.samples, settings)
                } catch (t: Throwable) {
                    Log.e(TAG, "事件处理失败: ${segFile.name}@${ev.coreStartMs}", t)
                    anyEvtFailed = true
                }
            }

            // Placeholder removal and retention apply only when every event succeeded. Otherwise
            // the whole segment is retried later.
            if (!anyEvtFailed) {
                // 移除本段时间范围内的在线占位事件。
                val segEnd = segEpochMs + maxOf(analysis.durationMs, (analysis.samples.lastOrNull()?.timeMs ?: 0L) + ANALYSIS_WINDOW_MS)
                eventsRepo.removePendingInRange(segEpochMs, segEnd)

                // A retained segment is already in retained/, so only raw/ segments are moved or
                // deleted here.
                if (!alreadyRetained) {
                    if (settings.rawRetainHours > 0.0) {
                        val room = File(storage.retainedDir, segFile.name)
                        // If the move fails, the segment is deleted rather than left in raw/ for
                        // reprocessing.
                        if (!segFile.renameTo(room)) {
                            Log.w(TAG, "移入 retained/ 失败，退回删除: ${segFile.name}")
                            segFile.delete()
                        }
                    } else if (!segFile.delete()) {
                        Log.w(TAG, "raw 段删除失败: ${segFile.name}")
                    }
                }
            } else {
                // 有事件失败：段移回 raw/，下次启动重新处理。
                moveBackToRaw(segFile, alreadyRetained, "段内存在失败事件")
            }
            // Retained segments are pruned, and the events quota enforced, after every processed
            // segment, not only at startup.
            runCatching { storage.cleanRetained(settings.rawRetainHours) }
            // Errors from pruning and quota enforcement are swallowed, so they never send a
            // processed segment back for retry.
            runCatching { eventsRepo.enforceQuota() }
        } catch (t: Throwable) {
            Log.e(TAG, "段处理失败，移回 raw/ 待重试: ${segFile.name}", t)
            moveBackToRaw(segFile, alreadyRetained, "段处理异常")
        } finally {
            // Unmarks by the retained/ path it was marked under, even if the file has since moved
            // back to raw/.
            if (alreadyRetained) storage.unmarkInFlight(segFile)
        }
    }

    /** 把 retained/ 中的段移回 raw/，供下次启动重新处理；不在 retained/ 时不做任何事。 */
    private fun moveBackToRaw(segFile: File, alreadyRetained: Boolean, reason: String) {
        // A non-retained segment is already in raw/, so returning leaves it for
        // retryOrphanSegments.
        if (!alreadyRetained) return
        val back = File(storage.rawDir, segFile.name)
        if (segFile.renameTo(back)) Log.w(TAG, "已移回 raw/ 等待重试（$reason）: ${segFile.name}")
        else Log.e(TAG, "移回 raw/ 失败（$reason）: ${segFile.name}")
    }

    /** raw/ 中存在该段对应的 HiFi 音轨或元数据文件时视为 HiFi 段。 */
    private fun isHiFiSegmentFile(segFile: File): Boolean {
        // Only the epoch matters, so a segment in retained/ is still matched against sidecars in
        // raw/.
        val epoch = StorageManager.parseSegmentEpochMs(segFile.name) ?: return false
        return HiFiAudioTrack.audioFileFor(storage.rawDir, epoch).isFile ||
            HiFiAudioTrack.metaFileFor(storage.rawDir, epoch).isFile
    }

    /**
     * HiFi 段合成：把 AUD_<epoch>.m4a 按延迟平移后复用进同名 MP4。
     * @param hifi 本段 HiFi 录制结果；为 null 时从磁盘上的元数据读取延迟
     * @return 合成后的段（即 segFile）；音轨缺失或合成失败返回 null
     */
    private fun muxHiFiSegment(segFile: File, hifi: HiFiAudioTrack.Result?): File? {
        // The delay comes from the live result first, then from the first value parsed from the
        // meta file, and falls back to 0.
        val epoch = StorageManager.parseSegmentEpochMs(segFile.name) ?: return null
        val audio = hifi?.audioFile ?: HiFiAudioTrack.audioFileFor(storage.rawDir, epoch)
        if (!audio.isFile) { Log.w(TAG, "HiFi 音轨文件缺失（采集降级？）: AUD_$epoch.m4a"); return null }
        val delayMs = hifi?.delayMs
            ?: runCatching { HiFiAudioTrack.metaFileFor(storage.rawDir, epoch).readText() }.getOrNull()
                ?.let { HiFiAudioTrack.parseMeta(it)?.first }
            ?: 0L
        // 先写临时文件，成功后再替换原段。
        val tmp = File(segFile.parentFile, "${segFile.nameWithoutExtension}_mux.mp4")
        // The audio and meta sidecars are deleted only after the muxed file has replaced the
        // original.
        if (SegmentMuxer.mux(segFile, audio, delayMs, tmp)) {
            return if (segFile.delete() && tmp.renameTo(segFile)) {
                runCatching { audio.delete() }
                runCatching { HiFiAudioTrack.metaFileFor(storage.rawDir, epoch).delete() }
                Log.i(TAG, "HiFi 段已合成音轨: ${segFile.name}（音频平移 ${delayMs}ms）")
                segFile
            } else {
                Log.e(TAG, "合成结果替换原段失败: ${segFile.name}")
                // Once the original is deleted, the temp file is the only copy of the segment.
                if (segFile.exists()) runCatching { tmp.delete() }
                null
            }
        }
        // When mux returns false, only the temp file is removed. The original segment and its
        // sidecars stay for a later attempt.
        runCatching { tmp.delete() }
        return null
    }

    /**
     * 无法合成音轨的 HiFi 段：删除中间件，不产出事件；
     * 开启保留时移入 retained/ 供人工回看，否则删除。
     */
    private fun parkSilentHiFiSegment(segFile: File) {
        // Deleting the sidecars keeps isHiFiSegmentFile and cleanOrphanHiFiFiles from treating
        // this segment as HiFi again.
        val epoch = StorageManager.parseSegmentEpochMs(segFile.name) ?: 0L
        runCatching { HiFiAudioTrack.audioFileFor(storage.rawDir, epoch).delete() }
        runCatching { HiFiAudioTrack.metaFileFor(storage.rawDir, epoch).delete() }
        Log.w(TAG, "HiFi 段无声（合成不可用），不产出事件: ${segFile.name}")
        if (settingsRepo.current.rawRetainHours > 0.0) {
            val room = File(storage.retainedDir, segFile.name)
            if (segFile.renameTo(room)) Log.w(TAG, "无声 HiFi 段移入 retained/ 供人工回看: ${segFile.name}")
            else Log.e(TAG, "无声 HiFi 段移入 retained/ 失败，留待下次启动: ${segFile.name}")
        } else if (!segFile.delete()) {
            Log.e(TAG, "无声 HiFi 段删除失败: ${segFile.name}")
        }
    }

    /** 处理单个事件：切出无损片段和缩略图并登记，再生成水印版。 */
    private suspend fun processEvent(
        rawSrc: File,
        segEpochMs: Long,
        event: DetectedEvent,
        allSamples: List<DbSample>,
        settings: AppSettings,
    ) {
        // Example: segment epoch 5000 and event start 12000 give EVT_5000_12000. Reprocessing the
        // same segment yields the same id and the same file names.
        val evtId = "EVT_${segEpochMs}_${event.startMs}"
        val rawClip = File(storage.eventsRawDir, "$evtId.mp4")
        val markedClip = File(storage.eventsMarkedDir, "${evtId}_marked.mp4")
        val thumb = File(storage.eventsThumbDir, "$evtId.jpg")

        // 1. 切出无损片段和缩略图。
        clipExtractor.extract(rawSrc, event.startMs, event.endMs, rawClip)
        // The thumbnail may be null, which is stored as a null thumbnailPath.
        val thumbFile = clipExtractor.thumbnail(rawSrc, event.peakTimeMs, thumb)

        // 2. 取事件范围内的样本，时间改为相对片段起点。
        val windowSamples = allSamples
            .filter { it.timeMs in event.startMs..event.endMs }
            .map { DbSample(it.timeMs - event.startMs, it.dbEst) }

        // 3. 先登记无损版，水印版稍后补上。
        val noiseEvent = NoiseEvent(
            id = evtId,
            segmentId = "SEG_$segEpochMs",
            startTimeEpochMs = event.startMs + segEpochMs,
            endTimeEpochMs = event.endMs + segEpochMs,
            peakDb = event.peakDb,
            avgDb = event.avgDb,
            rawClipPath = rawClip.absolutePath,
            markedClipPath = "",
            thumbnailPath = thumbFile?.absolutePath,
            rawSha256 = storage.sha256(rawClip),
            markedSha256 = "",
            createdAtMs = System.currentTimeMillis(),
        )
        // Registered with empty watermark fields first, so the lossless clip is usable before
        // watermark burning finishes.
        eventsRepo.add(noiseEvent)
        // Counted once the lossless version is registered, so the count rises even if the
        // watermark later fails.
        onEventProduced()
        Log.i(TAG, "事件已登记(无损版可播放): $evtId 峰值 ${event.peakDb}dB [${noiseEvent.startTimeEpochMs}, ${noiseEvent.endTimeEpochMs}]")

        // 4. 生成水印版并更新登记；失败时只保留无损版。
        try {
            // The burner receives the absolute start epoch and samples re-based to the clip start.
            burner.burn(rawClip, event.startMs + segEpochMs, settings.locationLabel, windowSamples, markedClip)
            eventsRepo.add(noiseEvent.copy(markedClipPath = markedClip.absolutePath, markedSha256 = storage.sha256(markedClip)))
            Log.i(TAG, "水印版已补齐: $evtId")
        } catch (t: Throwable) {
            Log.e(TAG, "水印版生成失败，仅保留无损版: ${rawClip.name}", t)
            // The event keeps an empty markedClipPath, so repairUnmarkedEvents retries it at the
            // next onCreate.
            runCatching { markedClip.delete() }
        }
    }

    /**
     * Runs on the pipeline thread. The count and notification update after each registered event.
     */
    private fun onEventProduced() {
        eventsProduced++
        // update retries if the main thread changed the state meanwhile, so no newer state is lost.
        _state.update { s ->
            when (s) {
                is RecordingState.Recording -> s.copy(eventsProduced = eventsProduced)
                is RecordingState.Paused -> s.copy(eventsProduced = eventsProduced)
                else -> s
            }
        }
        updateNotification()
    }

    // ===== 在线事件跟踪 =====

    /** 订阅实时分贝历史，录制中在线检测事件并登记占位事件。 */
    private fun startOnlineEventTracking() {
        // Called from onCreate. Settings are read once when the coroutine starts, so later
        // threshold changes do not reach this tracker.
        onlineEventJob?.cancel()
        onlineEventJob = lifecycleScope.launch {
            val settings = settingsRepo.current
            val tracker = OnlineEventTracker(
                settings.dbThreshold, settings.minEventSeconds, settings.mergeGapSeconds,
                settings.preRollSeconds, settings.postRollSeconds,
            )
            // Published before collecting, so recordOneSegment can use it while history flows in.
            onlineTracker = tracker
            // A mutable holder passed to OnlineTrackCollector alongside the tracker.
            val lastFedMs = Ref.LongRef()
            // The finally block also runs when onDestroy cancels the job. NonCancellable lets the
            // flush suspend after cancellation.
            try {
                // 仅在录制中且未暂停时把新样本喂给跟踪器。
                LiveDbMonitor.history.collect(OnlineTrackCollector(lastFedMs, this@RecordingService, tracker))
            } finally {
                // 协程结束时收尾，登记尚未闭合的事件。
                withContext(NonCancellable) { flushOnlineEvents(tracker, this@RecordingService) }
            }
        }
    }

    /** 录制中且未暂停。 */
    val isRecordingForOnlineTrack: Boolean get() = _state.value is RecordingState.Recording && !paused

    /** 登记在线检测到的占位事件，待分段处理后被正式事件替换。 */
    suspend fun registerPendingEvent(event: OnlineEvent) {
        // The id is PEND_ plus the start epoch, so two online events with the same start share an
        // id. processSegment removes placeholders in its time range once the segment is processed
        // without failures.
        val startEpoch = event.startEpochMs
        val pending = NoiseEvent(
            id = "$PENDING_ID_PREFIX$startEpoch",
            segmentId = "",
            startTimeEpochMs = startEpoch,
            endTimeEpochMs = event.endEpochMs,
            peakDb = event.peakDb,
            avgDb = event.avgDb,
            rawClipPath = "",
            markedClipPath = "",
            thumbnailPath = null,
            rawSha256 = "",
            markedSha256 = "",
            createdAtMs = System.currentTimeMillis(),
            pending = true,
        )
        eventsRepo.add(pending)
        Log.i(TAG, "登记在线占位事件: ${pending.id} [${event.startEpochMs}, ${event.endEpochMs}] 峰值 ${event.peakDb}dB")
    }

    // ===== 保护：断电提醒、过热提醒、存储不足自动停止 =====

    private fun startProtection(mySession: Int) {
        // The receiver is registered once and kept across sessions until stopProtection.
        if (powerReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val connected = when (intent.action) {
                        Intent.ACTION_POWER_CONNECTED -> true
                        Intent.ACTION_POWER_DISCONNECTED -> false
                        else -> return
                    }
                    AppNotifications.safeNotify(this@RecordingService, AppNotifications.NOTIF_ID_POWER,
                        AppNotifications.powerAlertNotification(this@RecordingService, connected))
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            runCatching {
                // powerReceiver is set only after a successful registration, so a failed attempt
                // is retried at the next session start.
                ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                powerReceiver = receiver
            }.onFailure { Log.w(TAG, "断电监听注册失败", it) }
        }
        overheatNotified = false
        // Replaces the previous session's watchdog, so only one watchdog runs at a time.
        protectionJob?.cancel()
        protectionJob = lifecycleScope.launch { runProtectionWatchdog(mySession) }
    }

    private fun stopProtection() {
        protectionJob?.cancel()
        protectionJob = null
        // Errors from unregistering are ignored, and the reference is always cleared.
        powerReceiver?.let { runCatching { unregisterReceiver(it) } }
        powerReceiver = null
    }

    /** 本会话录制期间定期检查温度和可用存储。 */
    private suspend fun runProtectionWatchdog(mySession: Int) {
        // The first check runs immediately. The loop ends when a newer session starts, a stop is
        // requested, or the storage guard fires.
        while (mySession == sessionCounter && !stopRequested) {
            checkOverheat()
            if (checkStorage()) break
            delay(PROTECTION_INTERVAL_MS)
        }
    }

    private fun checkOverheat() {
        // A missing reading skips the check without changing overheatNotified.
        val tempC = readBatteryTemperatureC() ?: return
        if (tempC >= OVERHEAT_NOTIFY_C) {
            if (!overheatNotified) {
                overheatNotified = true
                Log.w(TAG, "设备温度偏高: ${tempC}°C")
                AppNotifications.safeNotify(this, AppNotifications.NOTIF_ID_TEMPERATURE,
                    AppNotifications.overheatNotification(this, tempC))
            }
        } else if (tempC < OVERHEAT_RESET_C) {
            overheatNotified = false
        }
    }

    private fun readBatteryTemperatureC(): Double? {
        val intent = runCatching {
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
            // battery intent without keeping a registration.
            registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull() ?: return null
        // Int.MIN_VALUE marks a missing extra. A raw value of 452 gives 45.2 °C.
        val raw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        if (raw == Int.MIN_VALUE) return null
        return raw / 10.0 // 十分之一摄氏度
    }

    /** 可用存储不足时自动停止录像；已停止返回 true。 */
    private fun checkStorage(): Boolean {
        // Returns false when already stopping, so a user stop is not reported a second time.
        if (stopRequested) return false
        val free = runCatching {
            // If the free-space query fails, the result is treated as enough space and recording
            // continues.
            StatFs(Environment.getExternalStorageDirectory().path).availableBytes
        }.getOrNull() ?: return false
        // Example: 900 MiB free is below 1 GiB and triggers the stop. 1 GiB or more keeps
        // recording.
        if (free >= STORAGE_STOP_BYTES) return false

        Log.w(TAG, "整机可用存储不足（${free} 字节），自动停止录像")
        AppNotifications.safeNotify(this, AppNotifications.NOTIF_ID_STORAGE,
            AppNotifications.storageStopNotification(this))
        // Follows the same steps as ACTION_STOP, so the loop finalizes the current segment and
        // then drains.
        settingsRepo.wasRecording = false
        stopRequested = true
        camera.stopCurrent() // 封完当前段后循环自行结束
        updateNotification()
        return true
    }

    // ===== 预览 =====

    fun attachPreviewInternal(provider: Preview.SurfaceProvider) {
        // Forwarded to the camera. Called through the companion, and only while a service instance
        // exists.
        camera.setPreviewSurfaceProvider(provider)
    }

    fun detachPreviewInternal() {
        camera.setPreviewSurfaceProvider(null)
    }

    // ===== 前台通知 =====

    private fun startInForegroundSafely(): Boolean {
        // The first notification shows the current counters, unpaused and not stopping.
        val notification: Notification = AppNotifications.recordingNotification(
            this, false, segmentIndex, eventsProduced, false,
        )
        return try {
            // From Android R onward, camera and microphone service types are declared explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(
                    AppNotifications.NOTIF_ID_RECORDING, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                startForeground(AppNotifications.NOTIF_ID_RECORDING, notification)
            }
            true
        } catch (t: Throwable) {
            // 后台启动受限时改发提示通知并退出。
            Log.e(TAG, "startForeground 失败（后台启动限制）", t)
            AppNotifications.safeNotify(this, AppNotifications.NOTIF_ID_BOOT_FALLBACK,
                AppNotifications.bootFallbackNotification(this))
            // Returning false makes onStartCommand return START_NOT_STICKY without starting a
            // loop.
            stopSelf()
            false
        }
    }

    /**
     * The notification is rebuilt from the current flags and counters, and the stopping state is
     * shown once stopRequested is set.
     */
    private fun updateNotification() {
        AppNotifications.safeNotify(this, AppNotifications.NOTIF_ID_RECORDING,
            AppNotifications.recordingNotification(
                this, paused, segmentIndex, eventsProduced, stopRequested,
            ))
    }

    // ===== 唤醒锁 =====

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            // Without reference counting, the single release in releaseWakeLock frees the lock
            // however many times acquire ran.
            setReferenceCounted(false)
            acquire() // 服务存活期间一直持有，onDestroy 释放。
        }
    }

    private fun releaseWakeLock() {
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
    }

    /**
     * Passes a finished segment file and, for HiFi segments, the track result from runLoop to the
     * pipeline.
     */
    private data class SegmentRecording(val file: File, val hifi: HiFiAudioTrack.Result?)
}
