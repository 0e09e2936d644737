/*
 * Shared setup of the service tests: the stand-in server and camera, the app paired with the
 * server and its permissions granted, the service started as the app starts it, and helpers that
 * send the server's messages and wait for the device's answers.
 */
package com.torverel.app

import android.Manifest
import android.content.Intent
import com.torverel.stubs.StandInCamera
import com.torverel.stubs.StandInServer
import com.torverel.stubs.StandInSystem
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

abstract class ServiceTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected val token = "tok en/1"
    protected val server = StandInServer(token).start()
    /** A URL at which nothing listens, for an endpoint that fails. */
    protected val deadUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Before
    fun setUpStandIns() {
        StandInCamera.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        MonitorConfig(app).apply {
            lanUrl = server.url
            pairingToken = token
        }
    }

    @After
    fun tearDownStandIns() {
        StandInSystem.destroyAll()
        StandInCamera.shutdown()
        server.stop()
    }

    protected fun send(action: String) {
        app.startForegroundService(Intent(app, MonitorForegroundService::class.java).setAction(action))
        StandInSystem.runStartedServices(app)
    }

    /** Starts the service with a LAN URL at which nothing listens and the server as public URL. */
    protected fun startBehindDeadLan() {
        MonitorConfig(app).apply {
            lanUrl = deadUrl
            publicUrl = server.url
        }
        send(MonitorForegroundService.ACTION_START)
    }

    /** Starts the service and waits until the server has its device_register. */
    protected fun startConnected() {
        send(MonitorForegroundService.ACTION_START)
        waitFor { server.messagesOfType("device_register").isNotEmpty() }
    }

    protected fun waitFor(realMillis: Long = 10_000, check: () -> Boolean) =
        assertTrue("timed out", StandInSystem.await(app, realMillis, check))

    protected fun lastStatus(): JSONObject = server.messagesOfType("device_status").last()

    /** Sends a server command and returns the device's command_result for it. */
    protected fun command(name: String, params: String = "{}"): JSONObject {
        val before = server.messagesOfType("command_result").size
        server.send("""{"type":"command","command":"$name","params":$params}""")
        waitFor { server.messagesOfType("command_result").drop(before).any { it.optString("command") == name } }
        return server.messagesOfType("command_result").drop(before).first { it.optString("command") == name }
    }
}
