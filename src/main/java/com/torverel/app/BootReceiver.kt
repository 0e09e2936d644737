/*
 * Starts monitoring after the device boots, when the user ticked the auto-start box: it sends
 * MonitorForegroundService the same ACTION_START intent that MainActivity sends, and does nothing
 * when the stored setting is off.
 */
package com.torverel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !MonitorConfig(context).autoStartOnBoot) return
        val start = Intent(context, MonitorForegroundService::class.java).apply {
            action = MonitorForegroundService.ACTION_START
        }
        ContextCompat.startForegroundService(context, start)
    }
}
