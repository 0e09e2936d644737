/*
 * Robolectric tests of MonitorForegroundService's link to the stand-in server, its stop and the
 * two-way audio that crosses the link.
 */
package com.torverel.app

import android.app.NotificationManager
import android.view.View
import com.torverel.stubs.StandInSystem
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Checks the service's link to StandInServer from the device side: what it sends when it connects,
 * its periodic status, how it retries, how it stops, and the audio carried in binary frames. Each
 * test starts through ServiceTestBase, then either advances the app's clock with
 * StandInSystem.pump or polls with waitFor. Reconnect timing is read from the status text that
 * MonitorForegroundService.currentUiState exposes.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceLinkTest : ServiceTestBase() {
    private fun status() = MonitorForegroundService.currentUiState.statusText

    @Test
    fun connectsRegistersAndReportsStatusEveryTwoSeconds() {
        startConnected()
        val url = server.connections.single()
        // URLEncoder form-encodes the token tok en/1: the space becomes + and the slash becomes
        // %2F, which gives tok+en%2F1; the trailing & shows that another parameter follows.
        assertTrue(url.contains("token=tok+en%2F1&"))
        assertTrue(url.endsWith("deviceId=" + URLEncoder.encode(MonitorConfig(app).deviceId, "UTF-8")))
        val register = server.messagesOfType("device_register").first()
        // Camera 0 is expected to be reported as the back camera and camera 1 as the front one, in
        // that order.
        assertEquals(listOf("back", "front"), List(2) { register.getJSONArray("cameras").getJSONObject(it).getString("lensFacing") })
        waitFor { server.messagesOfType("device_status").isNotEmpty() }
        val statuses = server.messagesOfType("device_status").size
        // Four seconds of pumped clock must yield at least two more device_status messages, which
        // fits a two-second period.
        StandInSystem.pump(app, 4_000)
        waitFor { server.messagesOfType("device_status").size >= statuses + 2 }
        assertTrue(MonitorForegroundService.currentUiState.connected)
    }

    @Test
    fun reconnectsWithGrowingDelayAfterCloseAndFailures() {
        startConnected()
        // After the server's token changes, every reconnect attempt is refused, so the delay keeps
        // growing.
        server.token = "changed"
        server.close()
        waitFor { status().endsWith("2s 后重连") }
        // At 1.9 s the first 2 s delay has not yet run out, so no second connection can exist.
        StandInSystem.pump(app, 1_900)
        assertEquals(1, server.connections.size)
        // The delay is expected to go 4, 8, then stay at 15 s, so 16 s of pumped clock always
        // reaches the next attempt.
        for (next in listOf("4s", "8s", "15s", "15s")) {
            assertTrue(StandInSystem.pump(app, 16_000) { status().endsWith("$next 后重连") })
            assertTrue(status().startsWith("连接失败"))
        }
        server.token = token
        assertTrue(StandInSystem.pump(app, 16_000) { MonitorForegroundService.currentUiState.connected })
        // Only the first link and this one are counted in server.connections; the refused attempts
        // add none.
        assertEquals(2, server.connections.size)
    }

    @Test
    fun triesPublicUrlAfterLanFailure() {
        startBehindDeadLan()
        assertTrue(StandInSystem.pump(app, 10_000) { MonitorForegroundService.currentUiState.connected })
        // The dead LAN URL is tried first and fails, and activeEndpoint then names the public URL
        // that worked.
        assertEquals(server.url, MonitorForegroundService.currentUiState.activeEndpoint)
    }

    @Test
    fun withoutPairingShowsPromptAndConnectsNothing() {
        MonitorConfig(app).pairingToken = ""
        send(MonitorForegroundService.ACTION_START)
        StandInSystem.pump(app, 5_000)
        assertEquals("请先扫码配对或填写服务器地址与令牌", status())
        assertTrue(server.connections.isEmpty())
    }

    @Test
    fun stopFromScreenAndNotificationClosesEverythingAndStartsAgain() {
        startConnected()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnToggleMonitor).performClick()
        // Running the started services delivers the intent that the button click sent to the
        // service.
        StandInSystem.runStartedServices(app)
        waitFor { server.closeCodes.isNotEmpty() }
        // 1000 is the WebSocket normal-closure code, so the link is closed on purpose and not
        // dropped.
        assertEquals(listOf(1000), server.closeCodes)
        assertFalse(MonitorForegroundService.currentUiState.running)
        assertEquals(0, notifications.size())
        assertEquals(null, MonitorForegroundService.instance)

        startConnected()
        val service = MonitorForegroundService.instance!!
        // The foreground notification carries a single action, and firing its PendingIntent must
        // stop the service just as the button does.
        shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
        StandInSystem.runStartedServices(app)
        waitFor { server.closeCodes.size == 2 }
        assertFalse(MonitorForegroundService.currentUiState.running)
        assertEquals(0, notifications.size())
    }

    @Test
    fun streamsMicrophoneAndPlaysTalkAudio() {
        // 640 bytes every 20 ms is 32 bytes per ms, which is the rate of 16-bit mono audio at 16
        // kHz.
        val chunk = ByteArray(640) { it.toByte() }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                System.arraycopy(chunk, 0, data, offset, chunk.size)
                return chunk.size
            }
        })
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        startConnected()
        server.send("""{"type":"stream_control","streamAudio":true}""")
        waitFor { (server.binaryCounts[2]?.get() ?: 0) >= 3 }
        val frame = server.binaryFrames.first { it[0].toInt() == 2 }
        // Bytes 1 to 4 hold a big-endian int, here 16000, and the microphone chunk follows
        // unchanged from byte 5.
        assertEquals(16_000, ByteBuffer.wrap(frame, 1, 4).int)
        assertArrayEquals(chunk, frame.copyOfRange(5, frame.size))

        val talk = ByteArray(200) { (it * 3).toByte() }
        // A type 3 frame from the server uses the same five-byte header, where 0x00001F40 is 8000,
        // and all 200 of its payload bytes must reach AudioTrack.
        server.sendBinary(byteArrayOf(3, 0, 0, 0x1F, 0x40.toByte()) + talk)
        // played is written on the AudioTrack listener's thread, so reads lock on it as well.
        waitFor { synchronized(played) { played.size() } == talk.size }
        assertArrayEquals(talk, synchronized(played) { played.toByteArray() })

        server.send("""{"type":"stream_control","streamAudio":false}""")
        // Half a second lets frames already in flight arrive before the count is taken; the next
        // 300 ms must then add none.
        Thread.sleep(500)
        val count = server.binaryCounts[2]!!.get()
        Thread.sleep(300)
        assertEquals(count, server.binaryCounts[2]!!.get())
    }
}
