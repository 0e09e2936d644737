/*
 * Keeps the app's settings in one private SharedPreferences file, reading and writing each value
 * on every property access, with no cache. Setters save through apply(), so the disk write happens
 * in the background. Grouped values like viewProfile and motionConfig are built from several keys
 * and saved in one edit. Pairing JSON and endpoint ordering sit on top of the stored URLs.
 */
package com.torverel.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import org.json.JSONObject

class MonitorConfig(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("monitor_cam_prefs", Context.MODE_PRIVATE)

    // ===== Device / connection =====

    var deviceId: String
        get() {
            // The ID is generated on first read and saved, so later reads return the same value;
            // setting a blank ID makes the next read generate a new one.
            var id = prefs.getString("device_id", null)
            if (id.isNullOrBlank()) {
                val model = Build.MODEL ?: "android"
                val short = model.replace(Regex("[^a-zA-Z0-9_-]"), "").take(12)
                // Keeps up to 12 letters, digits, underscores or hyphens of the model, then adds
                // six characters of a random UUID and lowercases it: "Pixel 7" gives something
                // like "pixel7_" followed by six hex digits.
                id = "${short}_${UUID.randomUUID().toString().take(6)}".lowercase()
                prefs.edit().putString("device_id", id).apply()
            }
            return id
        }
        set(value) = prefs.edit().putString("device_id", value.trim()).apply()

    var deviceName: String
        get() = prefs.getString("device_name", null)
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"
        set(value) = prefs.edit().putString("device_name", value.trim()).apply()

    var lanUrl: String
        get() = prefs.getString("lan_url", "") ?: ""
        set(value) = prefs.edit().putString("lan_url", normalizeBaseUrl(value)).apply()

    var publicUrl: String
        get() = prefs.getString("public_url", "") ?: ""
        set(value) = prefs.edit().putString("public_url", normalizeBaseUrl(value)).apply()

    var pairingToken: String
        get() = prefs.getString("pairing_token", "") ?: ""
        set(value) = prefs.edit().putString("pairing_token", value.trim()).apply()

    var autoStartOnBoot: Boolean
        get() = prefs.getBoolean("auto_start_boot", false)
        set(value) = prefs.edit().putBoolean("auto_start_boot", value).apply()

    var recordQuality: String
        get() = prefs.getString("record_quality", "AUTO_BEST") ?: "AUTO_BEST"
        set(value) = prefs.edit().putString("record_quality", value).apply()

    /** Manual rotation offset (0,90,180,270). */
    var extraRotationDegrees: Int
        get() {
            val r = prefs.getInt("extra_rotation_deg", 0)
            // Any stored value other than the four right angles reads back as 0.
            return if (r in listOf(0, 90, 180, 270)) r else 0
        }
        set(value) {
            // Brings the value into 0..359 even when negative, then snaps it to the nearest right
            // angle: -90 becomes 270, 100 becomes 90 and 350 becomes 0.
            val r = ((value % 360) + 360) % 360
            val snap = when (r) {
                in 45..134 -> 90
                in 135..224 -> 180
                in 225..314 -> 270
                else -> 0
            }
            prefs.edit().putInt("extra_rotation_deg", snap).apply()
        }

    // ===== View profile =====

    var viewProfile: ViewProfile
        get() = ViewProfile(
            width = prefs.getInt("view_w", 640),
            height = prefs.getInt("view_h", 360),
            fps = prefs.getInt("view_fps", 12),
            quality = prefs.getInt("view_q", 72)
        )
        set(v) = prefs.edit()
            .putInt("view_w", v.width)
            .putInt("view_h", v.height)
            .putInt("view_fps", v.fps)
            .putInt("view_q", v.quality)
            .apply()

    // ===== Motion =====

    var motionConfig: MotionConfig
        get() = MotionConfig(
            enabled = prefs.getBoolean("motion_enabled", true),
            sensitivity = prefs.getInt("motion_sens", 55),
            holdSeconds = prefs.getInt("motion_hold", 15),
            segmentSeconds = prefs.getInt("motion_seg", 60),
            recordMode = prefs.getString("record_mode", "motion") ?: "motion"
        )
        set(m) {
            prefs.edit()
                .putBoolean("motion_enabled", m.enabled)
                .putInt("motion_sens", m.sensitivity)
                .putInt("motion_hold", m.holdSeconds)
                .putInt("motion_seg", m.segmentSeconds)
                .putString("record_mode", m.recordMode)
                .apply()
        }

    val orderedEndpoints: List<String> get() {
        val out = mutableListOf<String>()
        // The LAN URL comes first, and the public URL is added only if it differs; the list is
        // empty when neither is set.
        if (lanUrl.isNotBlank()) out.add(lanUrl)
        if (publicUrl.isNotBlank() && publicUrl != lanUrl) out.add(publicUrl)
        return out
    }

    fun applyPairingJson(raw: String): Boolean {
        return try {
            val json = JSONObject(raw)
            val lan = json.optString("lanUrl", "")
            val pub = json.optString("publicUrl", "")
            val token = json.optString("token", "")
            // Needs a token and at least one URL; otherwise nothing is written.
            if (token.isBlank() || (lan.isBlank() && pub.isBlank())) return false
            // Missing URLs leave the stored ones unchanged, so a pairing with only a public URL
            // keeps the old LAN URL.
            if (lan.isNotBlank()) lanUrl = lan
            if (pub.isNotBlank()) publicUrl = pub
            pairingToken = token
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        fun normalizeBaseUrl(raw: String): String {
            val t = raw.trim().trimEnd('/')
            if (t.isEmpty()) return ""
            return if (t.startsWith("http://") || t.startsWith("https://")) t else "https://$t"
        }
    }
}
