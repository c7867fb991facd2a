package com.torbevel.app

import android.media.MediaFormat
import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.monitor.LiveDbMonitor
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.core.storage.StorageManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Test helper: real media input for Robolectric's media shadows (the host's media stack), and a
 * reset of the app's process-wide singletons between tests.
 */
object TestMedia {
    const val RATE = 16_000
    const val W = 32
    const val H = 24
    const val FRAME = W * H * 3 / 2

    /** 16-bit LE mono PCM of [ms] milliseconds; a 440 Hz tone of [loudAmp] inside [loud] ranges, else [quietAmp]. */
    fun pcm(ms: Int, loud: List<IntRange>, loudAmp: Int = 8000, quietAmp: Int = 10): ByteArray {
        val n = RATE * ms / 1000
        val buf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) {
            val t = i * 1000L / RATE
            val amp = if (loud.any { t in it }) loudAmp else quietAmp
            buf.putShort((amp * sin(2 * PI * 440 * i / RATE)).toInt().toShort())
        }
        return buf.array()
    }

    /** Sets the shadow microphone to the same 440 Hz tone at [amplitude], read again for every block; each read takes [readMs]. */
    fun micTone(readMs: Long, amplitude: () -> Int) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val amp = amplitude()
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (amp * sin(2 * PI * 440 * i / RATE)).toInt().toShort()
            Thread.sleep(readMs)
            return sizeInShorts
        }
    })

    fun audioFormat(): MediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", RATE, 1)

    fun videoFormat(frames: Int): MediaFormat = MediaFormat.createVideoFormat("video/avc", W, H).apply {
        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME)
        setLong(MediaFormat.KEY_DURATION, frames * 100_000L)
    }

    /** NV12 frames of mid grey. */
    fun frames(count: Int): ByteArray = ByteArray(FRAME * count) { i -> if (i % FRAME < W * H) 0x7E else 0x80.toByte() }

    /** Registers [file]'s tracks with the extractor shadow and writes placeholder bytes so the file exists. */
    fun register(file: File, video: Int?, audio: ByteArray?) {
        file.parentFile?.mkdirs()
        if (!file.exists()) file.writeBytes(ByteArray(64) { it.toByte() })
        val source = DataSource.toDataSource(file.path)
        if (video != null) ShadowMediaExtractor.addTrack(source, videoFormat(video), frames(video))
        if (audio != null) ShadowMediaExtractor.addTrack(source, audioFormat(), audio)
    }

    /** Pass-through codecs for the audio decoder and the video decoder/encoder. */
    fun registerCodecs() {
        val copy = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096, copy))
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(FRAME, FRAME, copy))
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(FRAME, FRAME, copy))
    }

    /** Adds the stand-in device's back camera, seen by CameraX through the camera manager shadow. */
    fun addBackCamera(withStreams: Boolean = true) {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val characteristics = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics()
        org.robolectric.Shadows.shadowOf(characteristics).apply {
            set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK)
            set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, 90)
            // without its stream map CameraX never finishes opening it: a camera that is not ready
            if (withStreams) set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(android.graphics.ImageFormat.YUV_420_888, android.util.Size(1280, 720))
                .addOutputSize(android.graphics.ImageFormat.PRIVATE, android.util.Size(1280, 720))
                // CameraX's preview takes no size above the display's
                .addOutputSize(android.graphics.ImageFormat.PRIVATE, android.util.Size(640, 360))
                .build())
        }
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.hardware.camera2.CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Drops the process-wide singletons and caches, so each test starts from its own app's storage, settings and update state. */
    fun resetSingletons() {
        ReflectionHelpers.setStaticField(StorageManager::class.java, "instance", null)
        ReflectionHelpers.setStaticField(EventsRepository::class.java, "instance", null)
        ReflectionHelpers.setStaticField(SettingsRepository::class.java, "instance", null)
        ReflectionHelpers.setStaticField(LiveDbMonitor::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(com.torbevel.app.report.ReportGenerator::class.java, "instance", null)
        @Suppress("UNCHECKED_CAST")
        (ReflectionHelpers.getStaticField<Any>(RecordingService::class.java, "_state")
            as kotlinx.coroutines.flow.MutableStateFlow<com.torbevel.app.core.model.RecordingState>).value =
            com.torbevel.app.core.model.RecordingState.Idle
        // FileProvider caches each authority's roots, i.e. the first test's files dirs
        ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        val update = com.torbevel.app.ui.UpdateCenter
        ReflectionHelpers.setField(update, "silentScheduled", false)
        ReflectionHelpers.setField(update, "sessionDismissed", false)
        listOf("pendingUpdate\$delegate", "downloadProgress\$delegate").forEach {
            @Suppress("UNCHECKED_CAST")
            (ReflectionHelpers.getField<Any>(update, it) as androidx.compose.runtime.MutableState<Any?>).value = null
        }
    }
}
