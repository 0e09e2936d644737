/*
 * Detects motion by sampling the first image plane's bytes on a 48x36 grid and comparing them with
 * a slowly adapting background. The first frame seeds the background, and the next three frames
 * only update it. After that, each frame gets a 0–100 score, and motion is reported once two
 * consecutive frames change enough grid cells. Both public methods are synchronized, so reset and
 * analyze can be called from different threads.
 */
package com.torverel.app

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import kotlin.math.abs

class MotionDetector {
    private val gridW = 48
    private val gridH = 36
    private val gridSize = gridW * gridH
    private var background: FloatArray? = null
    private var consecutiveHits = 0
    private var warmupFrames = 0

    @Synchronized
    fun reset() {
        background = null
        consecutiveHits = 0
        warmupFrames = 0
    }

    @Synchronized
    fun analyze(image: ImageProxy, sensitivity: Int): MotionResult {
        val plane = image.planes.firstOrNull() ?: return MotionResult(false, 0)
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0) return MotionResult(false, 0)

        val current = FloatArray(gridSize)
        sampleGrid(buffer, width, height, rowStride, pixelStride, current)

        val bg = background
        if (bg == null) {
            background = current
            warmupFrames = 3
            return MotionResult(false, 0)
        }

        val s = sensitivity.coerceIn(5, 98).toFloat()
        // Higher sensitivity lowers both thresholds. At 55, a cell counts as changed above a
        // difference of 26.55, and a hit needs 4.21% of the cells to change, which is 73 of 1728.
        val pixelDelta = (48f - 0.39f * s).coerceIn(9f, 46f)
        val areaFrac = (0.085f - 0.00078f * s).coerceIn(0.007f, 0.085f)

        var sumAbsDiff = 0f
        var changed = 0
        // Each call blends 12% of the current frame into the background, so lasting scene changes
        // stop registering after a while.
        for (i in 0 until gridSize) {
            val d = abs(current[i] - bg[i])
            sumAbsDiff += d
            if (d > pixelDelta) changed++
            bg[i] = bg[i] * 0.88f + current[i] * 0.12f
        }

        if (warmupFrames > 0) {
            warmupFrames--
            return MotionResult(false, 0)
        }

        val ratio = changed.toFloat() / gridSize
        val score = ((ratio / (areaFrac * 3f)) * 100f + (sumAbsDiff / gridSize) * 0.4f).toInt().coerceIn(0, 100)
        // When 92% or more of the cells change, the frame doesn't count as a hit, and it resets
        // the streak.
        val blobLike = ratio >= areaFrac && ratio < 0.92f
        if (blobLike) consecutiveHits = (consecutiveHits + 1).coerceAtMost(10) else consecutiveHits = 0
        val detected = consecutiveHits >= 2
        return MotionResult(detected, score)
    }

    private fun sampleGrid(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        out: FloatArray
    ) {
        var idx = 0
        val cap = buffer.capacity()
        for (gy in 0 until gridH) {
            val y = (gy * height / gridH) * rowStride
            for (gx in 0 until gridW) {
                val x = (gx * width / gridW) * pixelStride
                val off = y + x
                // Offsets come from the row and pixel strides, and any offset outside the buffer's
                // capacity samples as 0.
                out[idx++] = if (off in 0 until cap) {
                    (buffer.get(off).toInt() and 0xFF).toFloat()
                } else {
                    0f
                }
            }
        }
    }
}
