/*
 * Stand-in for the device's hardware H.264 encoder under Robolectric, whose MediaCodec has the
 * buffer path but no input surface. createInputSurface gives a Surface whose hardware canvas draws
 * into a bitmap of the configured size (its software canvas fails, as a device's may), and
 * createPersistentInputSurface a persistent one (valid, as it takes over an ImageReader's) that
 * setInputSurface ties to the codec and on which the stand-in camera draws its frames through
 * drawFrame. Each frame becomes one packet made from its pixels (a start code, an IDR or non-IDR
 * NAL header and every 8th pixel's green value of every 8th row), with the frame's time, and comes
 * out as a real encoder's output does: from dequeueOutputBuffer, or to the callback in asynchronous
 * mode, as CameraX's Recorder uses it. A codec-config buffer (the size, as SPS and PPS) comes first
 * after each start; the first frame, a frame KEY_I_FRAME_INTERVAL seconds after the last key frame
 * and the frame after a sync-frame request are key frames; signalEndOfInputStream puts out the end
 * of the stream, and stop and release end it. codecError makes the next dequeueOutputBuffer fail
 * as a codec error does. Tests that stream or record video list it in their @Config; StandInCamera
 * registers its buffer sizes.
 */
package com.torverel.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class StandInEncoder : ShadowMediaCodec() {
    @Volatile private var ended = true
    @Volatile private var syncFrameWanted = false
    private var lastKeyUs = Long.MIN_VALUE
    /** The frame behind the persistent input surface, of the configured size, and its canvas. */
    private var frame: Bitmap? = null
    private var canvas: Canvas? = null

    companion object {
        /** Input and output buffer sizes, large enough for a packet of a 1920x1088 frame. */
        val config = ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) }

        /** Set to make the next synchronous dequeueOutputBuffer fail, as on a codec error. */
        @Volatile var codecError = false

        /** The codec that each persistent input surface is tied to. */
        private val inputs = ConcurrentHashMap<Surface, StandInEncoder>()

        /** ShadowMediaCodec's own state, read to find a free buffer. */
        private val isAsync = ShadowMediaCodec::class.java.getDeclaredField("isAsync").apply { isAccessible = true }
        private val offeredBuffers = ShadowMediaCodec::class.java.getDeclaredField("inputBuffersPendingQueuing").apply { isAccessible = true }

        /** A persistent input surface, made valid by taking over an ImageReader's native surface. */
        @JvmStatic
        @Implementation
        fun native_createPersistentInputSurface(): Surface {
            val persistent = Class.forName("android.media.MediaCodec\$PersistentSurface").getDeclaredConstructor()
                .apply { isAccessible = true }.newInstance() as Surface
            persistent.transferFrom(ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2).surface)
            return persistent
        }

        /**
         * Draws a camera frame taken at timestampNs onto surface when it is a codec's persistent
         * input, and encodes it; other surfaces are left alone.
         */
        fun drawFrame(surface: Surface, timestampNs: Long, draw: (Canvas) -> Unit) {
            val codec = inputs[surface] ?: return
            val frame = codec.frame ?: return
            draw(codec.canvas!!)
            codec.encode(frame, timestampNs / 1000)
        }
    }

    /**
     * A Surface whose hardware canvas draws into a bitmap of the configured size; each post encodes
     * it. Its software canvas fails, as a device's codec input surface may.
     */
    @Implementation
    protected fun createInputSurface(): Surface {
        val frame = newFrame()
        val canvas = Canvas(frame)
        return object : Surface() {
            override fun lockHardwareCanvas(): Canvas = canvas

            override fun lockCanvas(inOutDirty: Rect?): Canvas =
                throw IllegalArgumentException("a codec input surface takes hardware-rendered frames only")

            override fun unlockCanvasAndPost(canvas: Canvas) = encode(frame, System.nanoTime() / 1000)
        }
    }

    /** Ties a persistent input surface to this codec, with a frame of the configured size. */
    @Implementation
    protected fun native_setInputSurface(surface: Surface) {
        frame = newFrame().also { canvas = Canvas(it) }
        inputs[surface] = this
    }

    private fun newFrame() =
        Bitmap.createBitmap(inputFormat.getInteger(MediaFormat.KEY_WIDTH), inputFormat.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888)

    /** Starts the buffer path, then puts out the codec-config buffer. */
    @Implementation
    override fun native_start() {
        super.native_start()
        ended = false
        lastKeyUs = Long.MIN_VALUE
        val (w, h) = inputFormat.getInteger(MediaFormat.KEY_WIDTH) to inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val sizes = byteArrayOf((w shr 8).toByte(), w.toByte(), (h shr 8).toByte(), h.toByte())
        output(System.nanoTime() / 1000) {
            byteArrayOf(0, 0, 0, 1, 0x67) + sizes + byteArrayOf(0, 0, 0, 1, 0x68) to MediaCodec.BUFFER_FLAG_CODEC_CONFIG
        }
    }

    /** Makes the next frame a key frame when the parameters ask for a sync frame. */
    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) syncFrameWanted = true
    }

    /**
     * Puts out the end-of-stream buffer, waiting up to 2 s for a free one on a thread of its own,
     * as the caller may be the one that is to free it; later frames are dropped.
     */
    @Implementation
    protected fun signalEndOfInputStream() {
        if (ended) return
        ended = true
        thread(isDaemon = true) {
            output(System.nanoTime() / 1000, waitMillis = 2_000) { ByteArray(0) to MediaCodec.BUFFER_FLAG_END_OF_STREAM }
        }
    }

    /** Fails once when codecError is set, else dequeues as ShadowMediaCodec does. */
    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        if (codecError) {
            codecError = false
            throw IllegalStateException("codec error")
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs)
    }

    @Implementation
    protected fun native_stop() {
        ended = true
    }

    @Implementation
    protected fun native_release() {
        ended = true
        inputs.values.removeAll { it === this }
    }

    /** Encodes one frame into a packet: every 8th pixel of every 8th row, green only. */
    private fun encode(frame: Bitmap, us: Long) {
        if (ended) return
        output(us) {
            val interval = inputFormat.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).toFloat()
            val key = syncFrameWanted || lastKeyUs == Long.MIN_VALUE || us - lastKeyUs >= interval * 1_000_000
            if (key) {
                syncFrameWanted = false
                lastKeyUs = us
            }
            val packet = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 0, 1, if (key) 0x65 else 0x41)) }
            val row = IntArray(frame.width)
            for (y in 0 until frame.height step 8) {
                frame.getPixels(row, 0, frame.width, 0, y, frame.width, 1)
                for (x in 0 until frame.width step 8) packet.write(row[x] shr 8)
            }
            packet.toByteArray() to (if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        }
    }

    /**
     * Hands a packet (bytes and flags, made only once a buffer is free) to the output side as the
     * codec's own output, with presentation time us; waits up to waitMillis for a free buffer, else
     * drops it.
     */
    @Synchronized
    private fun output(us: Long, waitMillis: Long = 0, packet: () -> Pair<ByteArray, Int>) {
        val until = System.currentTimeMillis() + waitMillis
        var index = freeBuffer()
        while (index < 0 && System.currentTimeMillis() < until) {
            Thread.sleep(5)
            index = freeBuffer()
        }
        if (index < 0) return
        val (bytes, flags) = packet()
        getBuffer(true, index).put(bytes)
        native_queueInputBuffer(index, 0, bytes.size, us, flags)
    }

    /** A buffer to fill: in asynchronous mode one offered to the client and not yet queued, else one dequeued. */
    @Suppress("UNCHECKED_CAST")
    private fun freeBuffer(): Int {
        if (!isAsync.getBoolean(this)) return native_dequeueInputBuffer(0)
        val offered = offeredBuffers.get(this) as MutableList<Int>
        return synchronized(offered) { offered.firstOrNull() } ?: -1
    }
}
