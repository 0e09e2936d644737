/*
 * Holds a video view profile of frame size, frame rate and quality, and converts it to and from
 * JSON; parsing clamps each value into a fixed range.
 */
package com.torverel.app

import org.json.JSONObject

data class ViewProfile(
    val width: Int = 640,
    val height: Int = 360,
    val fps: Int = 12,
    val quality: Int = 72
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("width", width)
            .put("height", height)
            .put("fps", fps)
            .put("quality", quality)

    companion object {
        // Missing keys take the fallback's value, then every value is clamped, so a width of 5000
        // becomes 3840 and an fps of 0 becomes 1.
        fun fromJson(obj: JSONObject?, fallback: ViewProfile = ViewProfile()): ViewProfile {
            if (obj == null) return fallback
            return ViewProfile(
                width = obj.optInt("width", fallback.width).coerceIn(160, 3840),
                height = obj.optInt("height", fallback.height).coerceIn(120, 2160),
                fps = obj.optInt("fps", fallback.fps).coerceIn(1, 30),
                quality = obj.optInt("quality", fallback.quality).coerceIn(25, 95)
            )
        }
    }
}
