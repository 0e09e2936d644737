/*
 * Robolectric test of the start at boot: BOOT_COMPLETED starts the service only when the
 * stored auto-start setting is on.
 */
package com.torverel.app

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsMonitoringOnlyWhenAutoStartIsOn() {
        boot()
        assertNull(shadowOf(app).nextStartedService)
        MonitorConfig(app).autoStartOnBoot = true
        boot()
        val started = shadowOf(app).nextStartedService
        assertEquals(MonitorForegroundService.ACTION_START, started.action)
        assertEquals(MonitorForegroundService::class.java.name, started.component?.className)
    }
}
