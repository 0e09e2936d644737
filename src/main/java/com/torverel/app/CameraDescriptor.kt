/*
 * Holds one camera's facing, flash and resolution data and serialises it to a JSON object with
 * matching keys.
 */
package com.torverel.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * 摄像头描述符
 */
data class CameraDescriptor(
    val id: String,
    val label: String,
    val lensFacing: String,
    val hasFlash: Boolean,
    val bestResolution: String,
    val supportedResolutions: List<String>
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("label", label)
        put("lensFacing", lensFacing)
        put("hasFlash", hasFlash)
        put("bestResolution", bestResolution)
        // The resolution list becomes a JSON array of strings, kept in the given order.
        put("supportedResolutions", JSONArray(supportedResolutions))
    }
}
