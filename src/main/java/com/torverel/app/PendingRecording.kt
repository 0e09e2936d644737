/*
 * Immutable record of one finished recording waiting for upload, with optional audio and motion
 * score.
 */
package com.torverel.app

import java.io.File

data class PendingRecording(
    val videoFile: File,
    val audioFile: File?,
    val category: String,
    val resolution: String,
    val startedAt: Long,
    val motionScore: Int?,
)
