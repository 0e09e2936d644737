/*
 * Stand-in for the device's hardware H.264 encoder under Robolectric, whose MediaCodec has the
 * buffer path but no input surface. createInputSurface gives a Surface whose canvas draws into a
 * bitmap of the configured size; each frame posted on it becomes one packet made from that frame's pixels (a
 * start code, an IDR or non-IDR NAL header and every 8th pixel's green value of every 8th row),
 * which comes out of dequeueOutputBuffer as a real encoder's output does. A codec-config buffer
 * (the size, as SPS and PPS) comes first after each start; the first frame, a frame
 * KEY_I_FRAME_INTERVAL seconds after the last key frame and the frame after a sync-frame request
 * are key frames; signalEndOfInputStream, stop and release end it. Tests that stream H.264 list
 * it in their @Config; StandInCamera registers its buffer sizes.
 */
package com.torverel.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class StandInEncoder : ShadowMediaCodec() {
    @Volatile private var ended = true
    @Volatile private var syncFrameWanted = false
    private var lastKeyUs = Long.MIN_VALUE

    companion object {
        /** Input and output buffer sizes, large enough for a packet of a 1920x1088 frame. */
        val config = ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) }
    }

    /** A Surface whose canvas draws into a bitmap of the configured size; each post encodes it. */
    @Implementation
    protected fun createInputSurface(): Surface {
        val frame = Bitmap.createBitmap(inputFormat.getInteger(MediaFormat.KEY_WIDTH), inputFormat.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        return object : Surface() {
            override fun lockCanvas(inOutDirty: Rect?): Canvas = canvas

            override fun unlockCanvasAndPost(canvas: Canvas) = encode(frame)
        }
    }

    /** Starts the buffer path, then puts out the codec-config buffer. */
    @Implementation
    override fun native_start() {
        super.native_start()
        ended = false
        lastKeyUs = Long.MIN_VALUE
        val format = inputFormat
        val (w, h) = format.getInteger(MediaFormat.KEY_WIDTH) to format.getInteger(MediaFormat.KEY_HEIGHT)
        val sizes = byteArrayOf((w shr 8).toByte(), w.toByte(), (h shr 8).toByte(), h.toByte())
        output(byteArrayOf(0, 0, 0, 1, 0x67) + sizes + byteArrayOf(0, 0, 0, 1, 0x68), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
    }

    /** Makes the next frame a key frame when the parameters ask for a sync frame. */
    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) syncFrameWanted = true
    }

    /** Puts out the end-of-stream buffer; frames posted later are dropped. */
    @Implementation
    protected fun signalEndOfInputStream() {
        if (ended) return
        ended = true
        output(ByteArray(0), System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    @Implementation
    protected fun native_stop() {
        ended = true
    }

    @Implementation
    protected fun native_release() {
        ended = true
    }

    /** Encodes one posted frame into a packet: every 8th pixel of every 8th row, green only. */
    private fun encode(frame: Bitmap) {
        if (ended) return
        val us = System.nanoTime() / 1000
        val interval = inputFormat.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).toFloat()
        val key = syncFrameWanted || lastKeyUs == Long.MIN_VALUE || us - lastKeyUs >= interval * 1_000_000
        if (key) {
            syncFrameWanted = false
            lastKeyUs = us
        }
        val pixels = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
        val packet = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 0, 1, if (key) 0x65 else 0x41)) }
        for (y in 0 until frame.height step 8) for (x in 0 until frame.width step 8) packet.write(pixels[y * frame.width + x] shr 8)
        output(packet.toByteArray(), us, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    }

    /** Hands bytes to the output side through a free buffer, as the codec's own output; dropped when none is free. */
    private fun output(bytes: ByteArray, us: Long, flags: Int) {
        val index = native_dequeueInputBuffer(0)
        if (index < 0) return
        getBuffer(true, index).put(bytes)
        native_queueInputBuffer(index, 0, bytes.size, us, flags)
    }
}
