/*
 * Stand-in for the device's cameras and microphone under Robolectric, which has none. It adds a
 * back camera with flash and a front camera without through ShadowCameraManager, with the
 * characteristics that CameraX needs to bind, registers an H.264 encoder through
 * ShadowMediaCodecList so that Recorder.getVideoCapabilities works (with StandInEncoder's buffer
 * sizes), gives the app's cache free space for the Recorder's storage check, paces the microphone
 * as a real one, and hands frames to the ImageAnalysis analyzers that the app registered, since
 * the shadow camera session produces none. A frame is a YUV_420_888 ImageProxy whose Y plane the
 * caller paints.
 */
package com.torverel.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StreamConfigurationMapBuilder

object StandInCamera {
    /**
     * Adds camera "0" (back, with flash) and "1" (front, without) and the H.264 encoder. Without
     * stillCapture the cameras offer no JPEG output, so a bind that includes ImageCapture fails,
     * as on devices that can't take three use cases.
     */
    fun install(context: Context, stillCapture: Boolean = true) {
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, flash = true, stillCapture))
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, flash = false, stillCapture))
        val level = MediaCodecInfo.CodecProfileLevel().apply {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
            this.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
        }
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("standin.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                        .setProfileLevels(arrayOf(level))
                        .build(),
                )
                .build(),
        )
        for (name in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, "standin.avc.encoder")) ShadowMediaCodec.addEncoder(name, StandInEncoder.config)
        // 1 GiB free where clips are recorded, which the Recorder checks before and while it records.
        ShadowStatFs.registerStats(context.cacheDir, 262_144, 262_144, 262_144)
        // The microphone hears silence, at the pace of 16-bit mono at 16 kHz, as a real one delivers it.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 32L)
                data.fill(0, offset, offset + size)
                return size
            }
        })
    }

    /** ProcessCameraProvider is process-wide; shuts it down so the next test starts afresh. */
    fun shutdown() {
        ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS)
    }

    private fun characteristics(facing: Int, flash: Boolean, stillCapture: Boolean): CameraCharacteristics {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))) {
                addOutputSize(ImageFormat.YUV_420_888, size)
                addOutputSize(ImageFormat.PRIVATE, size)
                if (stillCapture) addOutputSize(0x21, size) // HAL_PIXEL_FORMAT_BLOB, which JPEG maps to
            }
        }.build()
        shadowOf(chars).apply {
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            // Frame times come from System.nanoTime, the uptime base.
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN)
        }
        return chars
    }

    /**
     * Hands one frame to every analyzer registered on a bound ImageAnalysis, on the analyzer's own
     * executor, and waits until the app closes it. luma(x, y) paints the Y plane. Returns the
     * number of analyzers that took the frame.
     */
    fun deliverFrame(context: Context, width: Int = 640, height: Int = 480, luma: (Int, Int) -> Int): Int {
        val analyzers = registeredAnalyzers(context)
        for ((executor, analyzer) in analyzers) {
            val frame = Frame(width, height, luma)
            executor.execute { analyzer.analyze(frame) }
            check(frame.closed.await(10, TimeUnit.SECONDS)) { "the app did not close the frame" }
        }
        return analyzers.size
    }

    @Suppress("UNCHECKED_CAST")
    private fun registeredAnalyzers(context: Context): List<Pair<Executor, ImageAnalysis.Analyzer>> {
        val future = ProcessCameraProvider.getInstance(context)
        // CameraX finishes its start on the main looper, so a frame before that has no taker.
        if (!future.isDone) return emptyList()
        val provider = future.get()
        val impl = field(provider, "lifecycleCameraProvider")!!
        val repository = field(impl, "lifecycleCameraRepository")!!
        val cameras = repository.javaClass.getDeclaredMethod("getLifecycleCameras")
            .apply { isAccessible = true }.invoke(repository) as Collection<LifecycleCamera>
        return cameras.flatMap { it.useCases }.filterIsInstance<ImageAnalysis>().mapNotNull { analysis ->
            val analyzer = field(analysis, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer?
            val executor = field(analysis, "mSubscribedAnalyzerExecutor") as Executor?
            if (analyzer != null && executor != null) executor to analyzer else null
        }
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** A YUV_420_888 frame: Y painted by luma, U and V flat grey. */
    private class Frame(private val w: Int, private val h: Int, luma: (Int, Int) -> Int) : ImageProxy {
        val closed = CountDownLatch(1)
        private val y = ByteArray(w * h) { luma(it % w, it / w).toByte() }
        private var crop = Rect(0, 0, w, h)
        private val planes = arrayOf<ImageProxy.PlaneProxy>(
            plane(ByteBuffer.wrap(y), w),
            plane(ByteBuffer.wrap(ByteArray(w * h / 4) { 128.toByte() }), w / 2),
            plane(ByteBuffer.wrap(ByteArray(w * h / 4) { 128.toByte() }), w / 2),
        )
        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp(): Long = System.nanoTime()
            override fun getRotationDegrees(): Int = 0
            override fun getSensorToBufferTransformMatrix(): Matrix = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }

        private fun plane(buffer: ByteBuffer, rowStride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride(): Int = rowStride
            override fun getPixelStride(): Int = 1
            override fun getBuffer(): ByteBuffer = buffer
        }

        override fun close() = closed.countDown()
        override fun getCropRect(): Rect = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, w, h)
        }
        override fun getFormat(): Int = ImageFormat.YUV_420_888
        override fun getHeight(): Int = h
        override fun getWidth(): Int = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes
        override fun getImageInfo(): ImageInfo = info
        override fun getImage(): Image? = null

        /** CameraX converts YUV with a native library that the JVM lacks; this paints Y as grey. */
        override fun toBitmap(): Bitmap {
            val pixels = IntArray(w * h) { (y[it].toInt() and 0xFF) * 0x010101 or -0x1000000 }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        }
    }
}
