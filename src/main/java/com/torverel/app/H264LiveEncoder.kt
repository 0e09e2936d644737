/*
 * Wraps a hardware H.264 encoder that takes frames drawn onto its input surface and hands each
 * encoded packet to a callback. startOrReconfigure builds and starts the codec under a lock, then
 * starts a daemon thread that drains output until the running flag turns false. feedBitmap paints
 * a bitmap onto the codec's surface, and requestKeyFrame asks the codec for a sync frame. stop
 * tears everything down in order. One failed start disables the encoder for the rest of the
 * instance's life.
 */
package com.torverel.app

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The callback runs on the drain thread, never on the caller's thread, and gets the aligned
 * encoder size, not the size passed to startOrReconfigure.
 */
class H264LiveEncoder(
    private val onEncodedPacket: (
        isKeyFrame: Boolean,
        timestampMs: Long,
        width: Int,
        height: Int,
        data: ByteArray
    ) -> Unit
) {
    private val tag = "H264LiveEncoder"

    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var drainThread: Thread? = null
    /**
     * Public methods hold this lock while touching codec, surface, thread and settings, while the
     * drain thread reads only running and csdBytes.
     */
    private val lock = Any()
    private val running = AtomicBoolean(false)

    /**
     * These hold the last configuration that was applied and are compared by isConfiguredFor; a
     * stop leaves them unchanged, but running is false then, so they no longer match.
     */
    private var encWidth = 0
    private var encHeight = 0
    private var encFps = 15
    private var encBitrate = 450_000

    /**
     * Set only when a start fails and never cleared, so every later startOrReconfigure returns
     * false at once.
     */
    @Volatile
    var failedPermanently: Boolean = false
        private set

    /**
     * Holds the latest codec-config buffer (SPS/PPS), which drainLoop prepends to each key frame;
     * it is reset on every restart because a new codec emits its own.
     */
    private var csdBytes: ByteArray? = null

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Aligns the raw size itself, so callers may pass unaligned values, while fps and bitrate must
     * match exactly.
     */
    fun isConfiguredFor(width: Int, height: Int, fps: Int, bitrate: Int): Boolean {
        val w = align16(width)
        val h = align16(height)
        return running.get() && codec != null &&
            encWidth == w && encHeight == h &&
            encFps == fps && encBitrate == bitrate
    }

    fun startOrReconfigure(width: Int, height: Int, fps: Int, quality: Int): Boolean {
        if (failedPermanently) return false
        // The size is clamped and then aligned, so 1280x720 stays 1280x720, but a height of 128
        // becomes 160 because align16 never returns less than 160.
        val w: Int = align16(width.coerceIn(160, 1920))
        val h: Int = align16(height.coerceIn(128, 1088))
        val targetFps = fps.coerceIn(5, 30)
        val bitrate = computeSmartBitrate(w, h, quality)
        synchronized(lock) {
            // When nothing has changed, the running codec is kept and no new key frame or config
            // data is produced.
            if (isConfiguredFor(w, h, targetFps, bitrate)) return true
            stopLocked()
            try {
                val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, targetFps)
                    // Asks for a key frame every 2 seconds, on top of any requested through
                    // requestKeyFrame.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                    setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                }
                // The codec and surface are kept in their fields as soon as they exist, so a
                // failure below still lets stopLocked release them.
                val mc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                codec = mc
                mc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                // MediaCodec requires the input surface to be created after configure and before
                // start.
                val s = mc.createInputSurface()
                inputSurface = s
                mc.start()
                encWidth = w
                encHeight = h
                encFps = targetFps
                encBitrate = bitrate
                csdBytes = null
                // running must be true before the thread starts, or drainLoop would exit on its
                // first check.
                running.set(true)
                drainThread = thread(isDaemon = true, name = "H264EncoderDrain") {
                    drainLoop(mc, w, h)
                }
                Log.i(tag, "H.264 encoder started: ${w}x$h @${targetFps}fps ${bitrate / 1000}kbps")
                return true
            } catch (e: Exception) {
                Log.w(tag, "H.264 hardware encoder init failed, fallback to JPEG: ${e.message}")
                // Releases whatever was half built before the encoder is marked as failed for
                // good.
                stopLocked()
                failedPermanently = true
                return false
            }
        }
    }

    fun feedBitmap(bitmap: Bitmap): Boolean {
        synchronized(lock) {
            val s = inputSurface ?: return false
            if (!running.get()) return false
            return try {
                // A codec's input surface takes only hardware-rendered frames.
                val canvas = s.lockHardwareCanvas()
                try {
                    // Scales the whole bitmap onto the full encoder frame, so a source with
                    // another aspect ratio is stretched; holding the lock keeps stopLocked from
                    // releasing the surface mid-draw.
                    canvas.drawBitmap(bitmap, null, Rect(0, 0, encWidth, encHeight), paint)
                } finally {
                    s.unlockCanvasAndPost(canvas)
                }
                true
            } catch (e: Exception) {
                Log.w(tag, "Surface draw error: ${e.message}")
                false
            }
        }
    }

    fun requestKeyFrame() {
        synchronized(lock) {
            val mc = codec ?: return
            if (!running.get()) return
            try {
                val params = Bundle().apply {
                    // The value passed is ignored; only the key's presence requests a sync frame,
                    // and errors are swallowed.
                    putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                }
                mc.setParameters(params)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            stopLocked()
        }
    }

    private fun stopLocked() {
        // Clearing running first lets drainLoop leave its loop; it then gets up to 400 ms to
        // finish before the codec is stopped and released.
        running.set(false)
        try {
            codec?.signalEndOfInputStream()
        } catch (e: Exception) {
        }
        try {
            drainThread?.join(400)
        } catch (e: Exception) {
        }
        drainThread = null
        try {
            codec?.stop()
        } catch (e: Exception) {
        }
        try {
            codec?.release()
        } catch (e: Exception) {
        }
        try {
            inputSurface?.release()
        } catch (e: Exception) {
        }
        codec = null
        inputSurface = null
        csdBytes = null
    }

    private fun drainLoop(mc: MediaCodec, w: Int, h: Int) {
        val bufferInfo = MediaCodec.BufferInfo()
        while (running.get()) {
            try {
                // Waits at most 25 ms, so a stop is noticed quickly; negative status codes, such
                // as try-again or format-changed, are skipped.
                val outIndex = mc.dequeueOutputBuffer(bufferInfo, 25_000)
                if (outIndex >= 0) {
                    val outBuf = mc.getOutputBuffer(outIndex)
                    if (outBuf != null && bufferInfo.size > 0) {
                        outBuf.position(bufferInfo.offset)
                        outBuf.limit(bufferInfo.offset + bufferInfo.size)
                        val data = ByteArray(bufferInfo.size)
                        outBuf.get(data)

                        val isConfig = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        val isKey = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0

                        // Config buffers are only stored, never sent, so every key frame sent
                        // after one can be decoded on its own.
                        if (isConfig) {
                            csdBytes = data
                        } else {
                            var output = data
                            val csd = csdBytes
                            // Prepend the stored codec config to key frames.
                            if (isKey && csd != null) {
                                output = ByteArray(csd.size + data.size)
                                System.arraycopy(csd, 0, output, 0, csd.size)
                                System.arraycopy(data, 0, output, csd.size, data.size)
                            }
                            onEncodedPacket(
                                isKey,
                                System.currentTimeMillis(),
                                w,
                                h,
                                output
                            )
                        }
                    }
                    // Every dequeued buffer is released, including empty and config ones, so the
                    // codec never runs out of output buffers.
                    mc.releaseOutputBuffer(outIndex, false)
                }
            } catch (e: Exception) {
                // Errors during shutdown are expected and not logged. Any other error, such as a
                // codec error, ends the loop and marks this codec as not running, so the next
                // startOrReconfigure builds a new one.
                if (running.get()) {
                    Log.w(tag, "Drain error: ${e.message}")
                    synchronized(lock) { if (codec === mc) running.set(false) }
                }
                break
            }
        }
    }

    companion object {
        /**
         * Rounds to the nearest multiple of 16, with ties going up, then floors at 160: 1080
         * becomes 1088, 360 becomes 368 and 100 becomes 160.
         */
        private fun align16(v: Int): Int = ((v + 8) / 16 * 16).coerceAtLeast(160)

        /**
         * Picks a base rate by pixel area and scales it by quality/72, so 640x360 at quality 72
         * gives 320000, and at quality 95 gives 320000*1.319, about 422222.
         */
        fun computeSmartBitrate(w: Int, h: Int, quality: Int): Int {
            val area = w.toLong() * h
            val base = when {
                area <= 426L * 240 -> 180_000
                area <= 640L * 360 -> 320_000
                area <= 854L * 480 -> 480_000
                area <= 1280L * 720 -> 850_000
                else -> 1_600_000
            }
            val q = quality.coerceIn(25, 95)
            // Quality is clamped to 25..95, so the factor only ranges from 0.45 (any quality below
            // about 32) up to about 1.32.
            val factor = (q / 72.0).coerceIn(0.45, 1.45)
            return (base * factor).toInt().coerceIn(120_000, 2_500_000)
        }
    }
}
