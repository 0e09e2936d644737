/*
 * Holds the motion-recording settings and converts them to and from JSON. fromJson takes each
 * missing key from a fallback config, clamps the numbers into fixed ranges and rejects unknown
 * record modes.
 */
package com.torverel.app

import org.json.JSONObject

data class MotionConfig(
    val enabled: Boolean = true,
    val sensitivity: Int = 55,
    val holdSeconds: Int = 15,
    val segmentSeconds: Int = 60,
    val recordMode: String = "motion" // "motion" | "continuous" | "manual"
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("enabled", enabled)
        put("sensitivity", sensitivity)
        put("holdSeconds", holdSeconds)
        put("segmentSeconds", segmentSeconds)
        put("recordMode", recordMode)
    }

    companion object {
        fun fromJson(obj: JSONObject?, fallback: MotionConfig = MotionConfig()): MotionConfig {
            if (obj == null) return fallback
            // An unrecognized mode string such as "burst" takes fallback.recordMode instead of
            // failing.
            val mode = obj.optString("recordMode", fallback.recordMode).let {
                if (it in listOf("motion", "continuous", "manual")) it else fallback.recordMode
            }
            return MotionConfig(
                enabled = obj.optBoolean("enabled", fallback.enabled),
                sensitivity = obj.optInt("sensitivity", fallback.sensitivity).coerceIn(5, 98),
                holdSeconds = obj.optInt("holdSeconds", fallback.holdSeconds).coerceIn(5, 180),
                segmentSeconds = obj.optInt("segmentSeconds", fallback.segmentSeconds).coerceIn(15, 600),
                recordMode = mode
            )
        }
    }
}
