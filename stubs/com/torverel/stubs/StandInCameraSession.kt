/*
 * Stand-in for the camera device's capture session under Robolectric, whose own session answers
 * no request. A repeating request gets a frame drawn into the encoder input that it targets (see
 * StandInEncoder) and a capture result about 30 times a second, with auto exposure, white balance
 * and focus settled, as a running camera reports them; a still capture
 * writes a JPEG of a grey gradient for each ImageReader that it targets, which StandInStillReader
 * hands out, and then reports its result, with the image's timestamp. Tests that take photos
 * through ImageCapture run in native graphics mode and list both shadows in their @Config.
 */
package com.torverel.stubs

import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class StandInCameraSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl
    @Volatile private var repeating = 0
    @Volatile private var closed = false

    /** A picture written into an ImageReader, waiting for the image that carries it. */
    class Shot(val timestamp: Long, val jpeg: ByteArray)

    companion object {
        private val frames = AtomicLong()
        private val shots = ConcurrentHashMap<ImageReader, ConcurrentLinkedQueue<Shot>>()

        /** Tells an ImageReader's listener that an image is waiting, as its native queue does. */
        private val imageAvailable = ImageReader::class.java.getDeclaredMethod("postEventFromNative", Any::class.java).apply { isAccessible = true }

        /** The oldest shot written into reader and not yet taken by an image, or null. */
        fun nextShot(reader: ImageReader): Shot? = shots[reader]?.poll()
    }

    /**
     * Every 33 ms until another request replaces it or the session closes: draws a frame (a grey
     * that brightens and wraps) into each target that a codec takes as input, then reports the
     * result. ImageReader targets get their frames from StandInCamera.deliverFrame instead.
     */
    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int {
        val id = ++repeating
        thread(isDaemon = true) {
            while (repeating == id && !closed) {
                val timestamp = System.nanoTime()
                val grey = (frames.get() * 4 % 256).toInt()
                for (surface in request.targets) StandInEncoder.drawFrame(surface, timestamp) { it.drawColor(Color.rgb(grey, grey, grey)) }
                report(request, timestamp, executor, callback)
                Thread.sleep(33)
            }
        }
        return id
    }

    /** Takes each still request: a JPEG into every ImageReader that it targets, then its result. */
    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int {
        for (request in requests) {
            val timestamp = System.nanoTime()
            for (surface in request.targets) {
                val reader = readerOf(surface) ?: continue
                shots.getOrPut(reader) { ConcurrentLinkedQueue() }.add(Shot(timestamp, jpeg(reader.width, reader.height)))
                imageAvailable.invoke(null, WeakReference(reader))
            }
            report(request, timestamp, executor, callback)
        }
        return frames.get().toInt()
    }

    /** Stops the repeating results and tells the app that the session closed. */
    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    /** Calls back as the camera does when a frame of request has been exposed and processed. */
    private fun report(request: CaptureRequest, timestamp: Long, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) {
        val frame = frames.incrementAndGet()
        val result = TotalCaptureResult("0", CameraMetadataNative(), request, 1, frame, emptyList(), 0, emptyArray())
        // The constructor moves the metadata natively, which Robolectric leaves out, so the values
        // go into the result's own copy.
        (CaptureResult::class.java.getDeclaredField("mResults").apply { isAccessible = true }.get(result) as CameraMetadataNative).apply {
            set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
        }
        executor.execute {
            callback?.onCaptureStarted(session, request, timestamp, frame)
            callback?.onCaptureCompleted(session, request, result)
        }
    }

    /** The ImageReader whose surface this is, as Robolectric's native Surface records it, or null. */
    private fun readerOf(surface: Surface): ImageReader? {
        val shadow = Shadow.extract<Any>(surface)
        return shadow.javaClass.getDeclaredMethod("getContainerImageReader").apply { isAccessible = true }.invoke(shadow) as ImageReader?
    }

    /** A grey gradient of the given size, encoded as JPEG. */
    private fun jpeg(width: Int, height: Int): ByteArray {
        val picture = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until height) for (x in 0 until width) picture.raster.setSample(x, y, 0, (x + y) % 256)
        return ByteArrayOutputStream().also { ImageIO.write(picture, "jpg", it) }.toByteArray()
    }
}

/**
 * An ImageReader under native graphics, whose native queue takes no JPEG from a canvas: it hands
 * out the shots that StandInCameraSession wrote into it as JPEG images, ahead of its own queue.
 */
@Implements(ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class StandInStillReader : ShadowNativeImageReader() {
    @RealObject private lateinit var reader: ImageReader

    /** The reader's own methods, called past this shadow. */
    @ForType(ImageReader::class)
    private interface Own {
        @Direct
        fun acquireNextImage(): Image?
    }

    /** The oldest waiting shot as an image, else the reader's next image. */
    @Implementation
    protected fun acquireNextImage(): Image? {
        val shot = StandInCameraSession.nextShot(reader) ?: return reflector(Own::class.java, reader).acquireNextImage()
        return StillImage(reader.width, reader.height, shot)
    }

    /** A camera's JPEG image: one plane holding the shot's JPEG, with the still capture's time. */
    private class StillImage(private val width: Int, private val height: Int, private val shot: StandInCameraSession.Shot) : Image() {
        init {
            mIsImageValid = true
        }

        private val plane = object : Image.Plane() {
            private val buffer = ByteBuffer.wrap(shot.jpeg)
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = buffer
        }

        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = shot.timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = arrayOf(plane)
        override fun close() {
            mIsImageValid = false
        }
    }
}
