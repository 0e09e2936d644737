/*
 * Robolectric tests of the monitoring screen, built as the launcher starts it: stored settings,
 * saving, the start checks, dim mode, the battery exemption and the rendering of service state.
 */
package com.torverel.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    @Test
    fun opensWithStoredSettingsAndIdleBadge() {
        MonitorConfig(app).apply {
            deviceName = "门口"
            lanUrl = "http://10.0.0.2:8080"
            pairingToken = "tok"
            autoStartOnBoot = true
        }
        val activity = launch()
        assertEquals("门口", activity.text(R.id.etDeviceName))
        assertEquals("http://10.0.0.2:8080", activity.text(R.id.etLanUrl))
        assertEquals("tok", activity.text(R.id.etToken))
        assertTrue(activity.findViewById<CheckBox>(R.id.cbAutoBoot).isChecked)
        assertEquals("未启动", activity.text(R.id.tvConnBadge))
    }

    @Test
    fun saveStoresNormalisedSettingsAndKeepsNameWhenBlank() {
        MonitorConfig(app).deviceName = "客厅"
        val activity = launch()
        activity.type(R.id.etDeviceName, " ")
        activity.type(R.id.etLanUrl, " nas.local:8080/ ")
        activity.type(R.id.etPublicUrl, "http://cam.example.org/")
        activity.type(R.id.etToken, " abc ")
        activity.findViewById<View>(R.id.btnSaveConfig).performClick()
        val config = MonitorConfig(app)
        assertEquals("客厅", config.deviceName)
        assertEquals("https://nas.local:8080", config.lanUrl)
        assertEquals("http://cam.example.org", config.publicUrl)
        assertEquals("abc", config.pairingToken)
        assertEquals("配置已保存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startNeedsPairingThenPermissionsThenStartsService() {
        val activity = launch()
        activity.type(R.id.etLanUrl, "http://10.0.0.2")
        activity.findViewById<View>(R.id.btnToggleMonitor).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先扫码配对"))
        assertNull(shadowOf(app).nextStartedService)

        activity.type(R.id.etToken, "tok")
        activity.findViewById<View>(R.id.btnToggleMonitor).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("需要相机和麦克风权限"))
        assertNull(shadowOf(app).nextStartedService)

        // The refused start is not left pending: the scan button's camera grant starts nothing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.findViewById<View>(R.id.btnScanQr).performClick()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(
            shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(0),
        )
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        )
        activity.findViewById<View>(R.id.btnToggleMonitor).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(MonitorForegroundService.ACTION_START, started.action)
        assertEquals(MonitorForegroundService::class.java.name, started.component?.className)
    }

    @Test
    fun dimModeShowsOverlayAndDoubleTapWakes() {
        val activity = launch()
        activity.findViewById<View>(R.id.btnDimMode).performClick()
        val overlay = activity.findViewById<View>(R.id.dimOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(0.01f, activity.window.attributes.screenBrightness, 0.0001f)
        assertTrue(activity.text(R.id.tvDimClock).matches(Regex("\\d\\d:\\d\\d")))
        overlay.performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        overlay.performClick()
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun batteryButtonAsksForExemptionUnlessExempt() {
        val activity = launch()
        activity.findViewById<View>(R.id.btnBatteryOpt).performClick()
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:com.torverel.app", asked.dataString)

        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        activity.findViewById<View>(R.id.btnBatteryOpt).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已加入电池优化白名单"))
    }

    @Test
    fun serviceStateShowsInBadgeHudAndStatus() {
        val activity = launch()
        val render = MonitorForegroundService.onUiStateChanged!!
        render(MonitorUiState(running = true, connected = true, statusText = "已在线", cameraLabel = "后置主摄 (#0)",
            bestRecordRes = "1920x1080 (FHD)", viewResText = "640×360 @12fps", motionScore = 42, uploadQueueSize = 3))
        assertEquals("在线直连", activity.text(R.id.tvConnBadge))
        assertEquals(
            "后置主摄 (#0)\n最佳录制: 1920x1080 (FHD) | 观看: 640×360 @12fps\n动态值: 42% | 待传NAS: 3",
            activity.text(R.id.tvHudOverlay),
        )
        assertEquals("状态：已在线", activity.text(R.id.tvStatusDetail))
        render(MonitorUiState(running = true, connected = false))
        assertEquals("重连中", activity.text(R.id.tvConnBadge))
        render(MonitorUiState())
        assertEquals("未启动", activity.text(R.id.tvConnBadge))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvHudOverlay).visibility)
        ShadowLooper.idleMainLooper()
    }
}
