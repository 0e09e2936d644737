/*
 * Pairs JPEG bytes with their dimensions and an optional preview bitmap.
 */
package com.torverel.app

import android.graphics.Bitmap

data class EncodedFrame(
    val jpegBytes: ByteArray,
    val width: Int,
    val height: Int,
    val previewBitmap: Bitmap?
)
