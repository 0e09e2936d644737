/*
 * Stand-in for Android's launcher and system, to run the app by hand against a monitoring server
 * (such as StandInServer): it builds MainActivity as the launcher does, types the server URL and
 * token given as the properties launcher.url and launcher.token into the screen's fields, taps
 * start, grants the permissions the app asks for, runs the services the app starts with the
 * stand-in camera, its capture session and the stand-in H.264 encoder in place, drawing for real,
 * handing it frames (a square moving now and then), and keeps the main looper going for
 * launcher.seconds, printing the screen's badge and status line whenever they change. Run it by
 * name: mvn test -Dtest=StandInLauncher -Dlauncher.url=… (see README).
 */
package com.torverel.stubs

import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.torverel.app.MainActivity
import com.torverel.app.R
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCameraSession::class, StandInStillReader::class, StandInEncoder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StandInLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        StandInCamera.install(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = activity.findViewById<TextView>(R.id.tvConnBadge)
        val status = activity.findViewById<TextView>(R.id.tvStatusDetail)
        var shown = "${badge.text} · ${status.text}"
        println("[app] $shown")
        activity.findViewById<EditText>(R.id.etLanUrl).setText(System.getProperty("launcher.url", "http://127.0.0.1:8090"))
        activity.findViewById<EditText>(R.id.etToken).setText(System.getProperty("launcher.token", "standin-token"))
        activity.findViewById<Button>(R.id.btnToggleMonitor).performClick()
        shadowOf(activity).lastRequestedPermission?.let { request ->
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        val start = System.currentTimeMillis()
        val end = start + System.getProperty("launcher.seconds", "30").toLong() * 1000
        var last = start
        while (System.currentTimeMillis() < end) {
            StandInSystem.runStartedServices(app)
            val now = System.currentTimeMillis()
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS)
            last = now
            // Still for 4 s, then a square moving for 2 s, over and over.
            val phase = ((now - start) / 100 % 60).toInt()
            StandInCamera.deliverFrame(app) { x, y -> if (phase >= 40 && x / 80 == phase % 8 && y < 160) 250 else 40 }
            val line = "${badge.text} · ${status.text}"
            if (line != shown) println("[app] $line")
            shown = line
            Thread.sleep(100)
        }
        StandInSystem.destroyAll()
    }
}
