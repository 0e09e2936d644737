/*
 * Turns camera frames into upright, downscaled bitmaps and JPEG bytes. Every path goes through
 * toOrientedScaledBitmap, which applies the camera's rotation plus an extra offset and shrinks the
 * frame to fit a target box. The encode methods compress the result and recycle the bitmap unless
 * the caller asked to keep it.
 */
package com.torverel.app

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

object ImageFrameProcessor {
    /**
     * Full decode → rotate → scale (no recycle of returned bitmap).
     */
    fun toOrientedScaledBitmap(
        image: ImageProxy,
        targetWidth: Int,
        targetHeight: Int,
        extraRotationDegrees: Int = 0
    ): Bitmap? {
        return try {
            val srcBitmap = image.toBitmap()
            // Adds the camera-reported rotation to the manual offset, so 90 plus 270 becomes 0.
            val rotation = (image.imageInfo.rotationDegrees + extraRotationDegrees) % 360
            val width = srcBitmap.width
            val height = srcBitmap.height
            // Fits the rotated frame inside the target without ever enlarging it: for 1280x720
            // rotated 90 into 640x360, the scale is min(640/720, 360/1280), which is 0.281.
            val scale = minOf(
                targetWidth.toFloat() / (if (rotation == 90 || rotation == 270) height else width),
                targetHeight.toFloat() / (if (rotation == 90 || rotation == 270) width else height)
            ).coerceAtMost(1f)

            if (rotation == 0 && scale >= 0.99f) {
                // Upright frames already small enough are returned as decoded, so the caller owns
                // that bitmap.
                return srcBitmap
            }

            val matrix = Matrix()
            if (rotation != 0) {
                matrix.postRotate(rotation.toFloat())
            }
            if (scale < 0.99f) {
                matrix.postScale(scale, scale)
            }

            val outBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true)
            // createBitmap may hand back the source itself, which must then stay alive.
            if (outBitmap != srcBitmap) {
                srcBitmap.recycle()
            }
            outBitmap
        } catch (_: Exception) {
            null
        }
    }

    fun compressBitmapToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        // Sizes the buffer at one tenth of the pixel count and at least 8192 bytes; quality is
        // clamped to 25..95.
        val out = ByteArrayOutputStream((bitmap.width * bitmap.height / 10).coerceAtLeast(8192))
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(25, 95), out)
        return out.toByteArray()
    }

    fun encodeFrame(
        image: ImageProxy,
        targetWidth: Int,
        targetHeight: Int,
        quality: Int,
        keepPreviewBitmap: Boolean,
        extraRotationDegrees: Int = 0
    ): EncodedFrame? {
        val src = toOrientedScaledBitmap(image, targetWidth, targetHeight, extraRotationDegrees) ?: return null
        val bytes = compressBitmapToJpeg(src, quality)
        // The size is read before the bitmap may be recycled below.
        val width = src.width
        val height = src.height
        // A kept preview becomes the caller's to recycle.
        val preview = if (keepPreviewBitmap) src else {
            src.recycle()
            null
        }
        return EncodedFrame(bytes, width, height, preview)
    }

    /** High-res still JPEG (fits within 4096 x 4096). */
    fun encodeHighResSnapshot(
        image: ImageProxy,
        quality: Int = 92,
        extraRotationDegrees: Int = 0
    ): ByteArray? {
        val src = toOrientedScaledBitmap(image, 4096, 4096, extraRotationDegrees) ?: return null
        return try {
            compressBitmapToJpeg(src, quality)
        } finally {
            // Recycles in finally, so the bitmap is freed even when compression throws.
            src.recycle()
        }
    }
}
