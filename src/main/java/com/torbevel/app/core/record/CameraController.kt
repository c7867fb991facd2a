/*
 * Owns the CameraX session for recording: it binds the back camera's Preview and VideoCapture
 * together, then starts, pauses, resumes and stops one Recording into a given file. bindAndWait
 * reads settings at bind time and records what was actually bound. refreshQualityBinding and
 * setPreviewSurfaceProvider compare later changes against that record and only raise
 * pendingRebind, which rebindIfPending consumes at a segment boundary. Bind callbacks and
 * recording events run on the main executor, and release clears all state so the next bindAndWait
 * starts fresh.
 */
package com.torbevel.app.core.record

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.torbevel.app.core.settings.SettingsRepository
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * VideoCapture + Preview 绑定与单段录制控制。
 *
 * 视频档默认 HD(720p)，设置开启 videoSd 后切 SD(480p)，经 [QualitySelector] 生效；
 * 设备不支持时按 CameraX 降级策略处理。
 * 音频：普通模式（audioHiFi=false）用 withAudioEnabled() 随视频录音；
 * 高保真模式下视频轨无音频，音轨独立采集。
 * 录制事件回调在主线程执行。
 */
class CameraController(private val context: Context) {

    /**
     * Runs the provider listener, recording events and surface updates, so onFinalize always
     * arrives on the main thread.
     */
    private val mainExecutor = ContextCompat.getMainExecutor(context)

    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Non-null only between a completed bind and release; isReady, refreshQualityBinding,
     * consumePendingRebind and startSegment all gate on it.
     */
    @Volatile
    private var videoCapture: VideoCapture<Recorder>? = null
    private var activeRecording: Recording? = null

    /** 相机预览 use case；每次绑定重建。 */
    private var preview: Preview? = null
    /**
     * Kept apart from preview so that a provider supplied before the first bind is attached when
     * bindAndWait builds the new Preview.
     */
    @Volatile
    private var pendingSurfaceProvider: Preview.SurfaceProvider? = null

    /** 当前 VideoCapture 绑定所含的音轨模式。 */
    @Volatile
    private var boundAudioHiFi = false

    /** 当前绑定的画质档（true=SD 480p）。 */
    @Volatile
    private var boundVideoSd = false

    /** 上次绑定请求 SD 但设备不支持（已降级为 HD）。 */
    @Volatile
    private var sdUnsupported = false

    private val settingsRepo = SettingsRepository.get(context)
    val isReady: Boolean get() = videoCapture != null
    val isHiFiActive: Boolean get() = boundAudioHiFi

    /**
     * 音轨模式或画质档与当前绑定不一致时，标记在下一段边界重绑。
     */
    fun refreshQualityBinding() {
        val s = settingsRepo.current
        if (videoCapture == null) return
        // 设备不支持 SD 时，开启 SD 不视为画质变化
        val sdMismatch = s.videoSd != boundVideoSd && (!s.videoSd || !sdUnsupported)
        // With videoSd=true, boundVideoSd=false and sdUnsupported=true, nothing is flagged,
        // because a rebind would fall back to HD again; turning SD off counts whenever SD was
        // actually bound.
        if (s.audioHiFi != boundAudioHiFi || sdMismatch) {
            Log.i(TAG, "音画质量设置变化（hiFi=${s.audioHiFi}, sd=${s.videoSd}），下一段边界重绑")
            pendingRebind = true
        }
    }

    /**
     * 设置/清除预览目标；已绑定时设置新目标会标记下一段边界重绑。
     */
    fun setPreviewSurfaceProvider(provider: Preview.SurfaceProvider?) {
        pendingSurfaceProvider = provider
        // While unbound, the provider is only stored and attached by the next bindAndWait.
        val p = preview ?: return
        // Only a new non-null target while bound requests a rebind; passing null just detaches the
        // surface.
        if (provider != null && videoCapture != null) pendingRebind = true
        mainExecutor.execute { p.setSurfaceProvider(provider) }
    }

    @Volatile
    private var pendingRebind = false

    /**
     * 若有待重绑且相机已绑定，则重新绑定并等待就绪；否则直接返回。
     */
    suspend fun rebindIfPending(lifecycleOwner: LifecycleOwner) {
        if (!consumePendingRebind()) return
        bindAndWait(lifecycleOwner)
    }

    /** 读取并清除待重绑标记；仅在相机已绑定时返回 true。 */
    private fun consumePendingRebind(): Boolean {
        val rebind = pendingRebind && videoCapture != null
        // The flag is cleared even when unbound, so a request made before binding is dropped;
        // bindAndWait reads current settings anyway.
        pendingRebind = false
        return rebind
    }

    /**
     * 绑定相机（视频档按设置选 SD(480p)/HD(720p)），绑定就绪后返回。
     */
    suspend fun bindAndWait(lifecycleOwner: LifecycleOwner) {
        // Suspends until the listener resumes it; if cancelled before the provider is ready, the
        // listener returns without binding.
        suspendCancellableCoroutine<Unit> { cont ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                if (cont.isCancelled) return@addListener
                try {
                    val provider = future.get()
                    // 读取当前设置：videoSd 关闭=HD(720p)，开启=SD(480p)
                    val settings = settingsRepo.current
                    // A null (unknown) result counts as supported: null gives true, a list lacking
                    // SD gives false, and a list containing SD gives true.
                    val sdSupported = backCameraSupportedQualities(provider)?.contains(Quality.SD) != false
                    // Example: with videoSd=true and SD missing, effectiveSd is false, so
                    // targetQuality is HD and sdUnsupported becomes true.
                    val effectiveSd = settings.videoSd && sdSupported
                    val targetQuality = if (effectiveSd) Quality.SD else Quality.HD
                    sdUnsupported = settings.videoSd && !sdSupported
                    if (sdUnsupported) {
                        Log.w(TAG, "设备不支持 SD 画质（EncoderProfiles 缺失），480p 档按 720p 降级")
                    }

                    val recorder = Recorder.Builder()
                        .setQualitySelector(
                            QualitySelector.from(
                                targetQuality,
                                // 目标档不可用时的降级策略
                                // If the target is unavailable, CameraX takes the nearest quality
                                // below the anchor, else the one above it.
                                FallbackStrategy.lowerQualityOrHigherThan(targetQuality),
                            ),
                        )
                        .build()
                    val capture = VideoCapture.withOutput(recorder)
                    // Preview 随相机一起绑定
                    val newPreview = Preview.Builder().build()
                    pendingSurfaceProvider?.let { newPreview.setSurfaceProvider(it) }

                    // Removes the previous use cases so the new Preview and VideoCapture pair
                    // replaces them on the same lifecycle.
                    provider.unbindAll()
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, newPreview, capture)
                    // Fields change only after bindToLifecycle returns; if it throws, the
                    // exception reaches the caller through resumeWithException.
                    cameraProvider = provider
                    videoCapture = capture
                    preview = newPreview
                    // These bound values are the baseline that refreshQualityBinding compares
                    // current settings against.
                    boundAudioHiFi = settings.audioHiFi
                    // 记录实际绑定的画质档（设备不支持时为 HD）
                    boundVideoSd = targetQuality == Quality.SD
                    if (cont.isActive) cont.resume(Unit)
                } catch (t: Throwable) {
                    if (cont.isActive) cont.resumeWithException(t)
                }
            }, mainExecutor)
        }
    }

    /**
     * 启动单段录制。onFinalize 在 Finalize 事件时于主线程调用。
     *
     * @return 是否已调用 start（相机尚未绑定时返回 false）
     */
    @SuppressLint("MissingPermission") // withAudioEnabled 前已检查 RECORD_AUDIO
    fun startSegment(
        file: File,
        onFinalize: (VideoRecordEvent.Finalize) -> Unit,
    ): Boolean {
        // Without a bind this returns false and leaves activeRecording as it was.
        val capture = videoCapture ?: run {
            Log.w(TAG, "相机尚未绑定，忽略开段请求")
            return false
        }
        val outputOptions = FileOutputOptions.Builder(file).build()
        val pending = capture.output.prepareRecording(context, outputOptions)
        // 高保真模式本段视频无声（音轨独立采集）；普通模式音视频同录。
        if (boundAudioHiFi) {
            // Reads the bound mode, not current settings, so a changed audio setting applies only
            // after the next rebind.
            Log.i(TAG, "高保真音轨模式，本段视频无声（音轨独立采集）")
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // The permission is checked per segment, so a grant given mid-session adds audio from
            // the next segment on.
            pending.withAudioEnabled()
        } else {
            Log.w(TAG, "RECORD_AUDIO 未授权，本段录像无音频")
        }
        // Only Finalize is forwarded; every other event type is ignored.
        activeRecording = pending.start(mainExecutor) { event ->
            if (event is VideoRecordEvent.Finalize) onFinalize(event)
        }
        return true
    }

    /** 停止当前段；Finalize 事件稍后回调。 */
    fun stopCurrent() {
        // Exceptions are swallowed and a null recording makes this a no-op; activeRecording is not
        // cleared here, so pause and resume still target the same Recording.
        try {
            activeRecording?.stop()
        } catch (_: Throwable) {
        }
    }

    fun pause() {
        try {
            activeRecording?.pause()
        } catch (_: Throwable) {
        }
    }

    fun resume() {
        try {
            activeRecording?.resume()
        } catch (_: Throwable) {
        }
    }

    /** 释放相机会话。 */
    fun release() {
        // Stops the segment before unbinding; its Finalize still arrives later through the
        // callback given to startSegment.
        stopCurrent()
        activeRecording = null
        pendingRebind = false
        try {
            preview?.setSurfaceProvider(null)
        } catch (_: Throwable) {
        }
        preview = null
        pendingSurfaceProvider = null
        try {
            cameraProvider?.unbindAll()
        } catch (_: Throwable) {
        }
        cameraProvider = null
        // With videoCapture null, isReady turns false and startSegment refuses new segments until
        // the next bindAndWait.
        videoCapture = null
    }

    /**
     * 查询后置摄像头支持的画质档次；无后置摄像头或查询异常时返回 null。
     * 返回 null 视为"未知"，调用方按"假定支持"处理。
     */
    private fun backCameraSupportedQualities(provider: ProcessCameraProvider): List<Quality>? {
        return try {
            // No camera matching the back-facing selector gives null, which bindAndWait treats as
            // SD being supported.
            val backCamera = CameraSelector.DEFAULT_BACK_CAMERA.filter(provider.availableCameraInfos).firstOrNull()
            backCamera?.let { QualitySelector.getSupportedQualities(it) }
        } catch (t: Throwable) {
            // Any query failure also yields null, so SD is then requested and left to the
            // Recorder's fallback strategy.
            Log.w(TAG, "查询设备支持画质失败，按全支持处理", t)
            null
        }
    }

    private companion object {
        const val TAG = "CameraController"
    }
}
