/*
 * Robolectric test of pairing by QR: the scan button's permission check, QrScanActivity
 * decoding a frame from the stand-in camera, and MainActivity applying the result.
 */
package com.torverel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.torverel.stubs.StandInCamera
import com.torverel.stubs.StandInSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrPairingTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = StandInCamera.shutdown()

    /** Opens the scanner from MainActivity's scan button and returns what it ends with. */
    private fun scan(main: MainActivity, text: String?): Pair<Int, Intent?> {
        main.findViewById<View>(R.id.btnScanQr).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(QrScanActivity::class.java.name, opened.component?.className)
        val scanner = Robolectric.buildActivity(QrScanActivity::class.java, opened).setup().get()
        assertTrue(StandInSystem.await(app) { StandInCamera.deliverFrame(app) { _, _ -> 255 } > 0 })
        if (text == null) {
            val root = scanner.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            (root.getChildAt(2) as Button).performClick()
        } else {
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
            StandInCamera.deliverFrame(app) { x, y -> if (x in 120 until 520 && y in 40 until 440 && code[x - 120, y - 40]) 0 else 255 }
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(scanner.isFinishing)
        val result = shadowOf(scanner).resultCode to shadowOf(scanner).resultIntent
        shadowOf(main).receiveResult(opened, result.first, result.second)
        return result
    }

    @Test
    fun scannedPairingIsAppliedAndStartsMonitoring() {
        StandInCamera.install(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnScanQr).performClick()
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        main.onRequestPermissionsResult(shadowOf(main).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)

        assertEquals(Activity.RESULT_CANCELED to null, scan(main, null))

        scan(main, "https://example.org/not-a-pairing")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("二维码格式无效"))
        assertEquals("", MonitorConfig(app).pairingToken)
        assertNull(shadowOf(app).nextStartedService)

        val pairing = """{"lanUrl":"192.168.1.20:8080","publicUrl":"https://cam.example.org","token":"qr-token"}"""
        val (code, data) = scan(main, pairing)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(pairing, data!!.getStringExtra(QrScanActivity.EXTRA_QR_RESULT))
        assertEquals("https://192.168.1.20:8080", main.findViewById<EditText>(R.id.etLanUrl).text.toString())
        assertEquals("qr-token", MonitorConfig(app).pairingToken)
        assertEquals(MonitorForegroundService.ACTION_START, shadowOf(app).nextStartedService.action)
    }
}
