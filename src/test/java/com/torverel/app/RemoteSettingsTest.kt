/*
 * Robolectric tests of the server's remote settings against the stand-in server: each
 * command's command_result, and its effect in the next device_status and in currentUiState.
 */
package com.torverel.app

import com.torverel.stubs.StandInSystem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives each remote-settings command through the command helper, which sends it as the server and
 * returns the device's command_result, then reads the effect from the next device_status and from
 * MonitorForegroundService.currentUiState. statusAfter joins the two steps: it fails with the
 * whole result text unless ok is true, then returns the newest device_status. Tests that need the
 * torch first wait for a device_register that carries torchSupported, which comes once the camera
 * has bound.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteSettingsTest : ServiceTestBase() {
    private fun state() = MonitorForegroundService.currentUiState

    /** Waits for the camera bind's device_register, which carries torchSupported. */
    private fun startBound() {
        startConnected()
        // startConnected returns at the first device_register, but set_torch can only succeed
        // after a later one that reports torchSupported as true.
        waitFor { server.messagesOfType("device_register").any { it.optBoolean("torchSupported") } }
    }

    private fun statusAfter(result: JSONObject): JSONObject {
        // The result JSON goes into the failure message, so a refused command shows the device's
        // own reason.
        assertTrue(result.toString(), result.getBoolean("ok"))
        return lastStatus()
    }

    @Test
    fun viewMotionRotationAndDimAreClampedReportedAndShown() {
        startConnected()
        // Out-of-range fields are expected to be brought into range, not rejected: width 5000
        // comes back as 3840, height 100 as 120 and fps 0 as 1, while quality 50 is kept.
        var status = statusAfter(command("set_view_profile", """{"width":5000,"height":100,"fps":0,"quality":50}"""))
        assertEquals("""{"width":3840,"height":120,"fps":1,"quality":50}""", status.getJSONObject("viewProfile").toString())
        assertEquals("3840×120 @1fps", state().viewResText)

        // Sensitivity 200 is expected back as 98 and holdSeconds 1 as 5, and the unknown
        // recordMode burst falls back to motion.
        status = statusAfter(command("set_motion_config", """{"sensitivity":200,"holdSeconds":1,"recordMode":"burst"}"""))
        val motion = status.getJSONObject("motionConfig")
        assertEquals(98, motion.getInt("sensitivity"))
        assertEquals(5, motion.getInt("holdSeconds"))
        assertEquals("motion", motion.getString("recordMode"))

        // A negative angle is accepted: -80 is expected back as 270, both in the reply and in
        // MonitorConfig's extraRotationDegrees.
        val rotation = command("set_rotation", """{"degrees":-80}""")
        assertEquals("源画面与录像旋转已设为 270°", rotation.getString("message"))
        assertEquals(270, statusAfter(rotation).getInt("rotationDegrees"))
        assertEquals(270, MonitorConfig(app).extraRotationDegrees)

        assertTrue(statusAfter(command("set_screen_dim", """{"dimmed":true}""")).getBoolean("screenDimmed"))
        assertTrue(state().screenDimmed)
        // With the default empty params there is no dimmed field, and the screen is expected to be
        // undimmed again.
        assertFalse(statusAfter(command("set_screen_dim")).getBoolean("screenDimmed"))
    }

    @Test
    fun recordProfileTorchAndCameraSwitch() {
        startBound()
        val profile = command("set_record_profile", """{"quality":"hd"}""")
        assertEquals("录制清晰度已切换为 1280x720 (HD)", profile.getString("message"))
        assertEquals("HD", statusAfter(profile).getJSONObject("recordProfile").getString("quality"))
        assertEquals("1280x720 (HD)", state().bestRecordRes)

        assertTrue(statusAfter(command("set_torch", """{"enabled":true}""")).getBoolean("torchEnabled"))
        assertTrue(state().torchEnabled)

        val switched = command("switch_camera")
        assertEquals("已切换镜头：前置镜头 (#1)", switched.getString("message"))
        waitFor { lastStatus().getString("currentCameraId") == "1" }
        assertFalse(lastStatus().getBoolean("torchEnabled"))
        assertEquals("前置镜头 (#1)", state().cameraLabel)
        val torch = command("set_torch", """{"enabled":true}""")
        assertFalse(torch.getBoolean("ok"))
        assertEquals("当前镜头不支持闪光灯", torch.getString("message"))
    }

    @Test
    fun serverDefaultMotionAppliesOnlyWhenLocalMotionIsOff() {
        startConnected()
        server.send("""{"type":"server_ack","defaultMotion":{"sensitivity":80}}""")
        // Pumping 2.5 s of the app's clock lets a fresh device_status follow the ack; sensitivity
        // stays at 55 because local motion is still on.
        StandInSystem.pump(app, 2_500)
        assertEquals(55, lastStatus().getJSONObject("motionConfig").getInt("sensitivity"))

        statusAfter(command("set_motion_config", """{"enabled":false}"""))
        // Once local motion is off, the same kind of default is expected to take effect, including
        // its enabled flag.
        server.send("""{"type":"server_ack","defaultMotion":{"enabled":true,"sensitivity":80}}""")
        val before = server.messagesOfType("device_status").size
        // The count taken before the pump lets the pump stop as soon as a status newer than the
        // ack arrives.
        StandInSystem.pump(app, 2_500) { server.messagesOfType("device_status").size > before }
        val motion = lastStatus().getJSONObject("motionConfig")
        assertEquals(80, motion.getInt("sensitivity"))
        assertTrue(motion.getBoolean("enabled"))
    }
}
