/*
 * Immutable snapshot of the monitor screen's state: running and connection status, camera and
 * resolution labels, recording, torch, motion score, screen dimming and upload queue size, each
 * with an idle default.
 */
package com.torverel.app

data class MonitorUiState(
    val running: Boolean = false,
    val connected: Boolean = false,
    val activeEndpoint: String = "",
    val statusText: String = "未启动",
    val cameraLabel: String = "",
    val bestRecordRes: String = "",
    val viewResText: String = "",
    val isRecording: Boolean = false,
    val recordingCategory: String = "",
    val torchEnabled: Boolean = false,
    val motionScore: Int = 0,
    val motionDetected: Boolean = false,
    val screenDimmed: Boolean = false,
    val uploadQueueSize: Int = 0
)
