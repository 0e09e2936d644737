/*
 * Robolectric tests of the jobs that start at a camera frame or a recording command, with frames
 * from the stand-in camera handed to the service's own analyzer: motion detection (job 13), live
 * video (job 11) and clip recording (job 14).
 */
package com.torverel.app

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torverel.stubs.StandInCamera
import com.torverel.stubs.StandInSystem
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameJobsTest : ServiceTestBase() {
    private fun frame(square: Int? = null) =
        StandInCamera.deliverFrame(app) { x, y -> if (square != null && x / 160 == square && y / 160 == 1) 250 else 40 }

    private fun startWithFrames() {
        startConnected()
        waitFor { frame() > 0 }
    }

    private fun motionEvents() = server.messagesOfType("motion_event").map { it.getBoolean("detected") }

    @Test
    fun motionSendsEventsShowsScoreAndStartsClip() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startWithFrames()
        repeat(4) { frame() }
        assertTrue(motionEvents().isEmpty())
        for (square in 0..3) frame(square)
        assertEquals(listOf(true), motionEvents())
        StandInSystem.pump(app, 2_100)
        assertTrue(lastStatus().getInt("motionScore") > 0)
        assertTrue(activity.findViewById<TextView>(R.id.tvHudOverlay).text.contains("动态值: ${MonitorForegroundService.currentUiState.motionScore}%"))
        assertEquals("motion", lastStatus().optString("recordingCategory"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvPreviewHint).visibility)
        assertTrue(activity.findViewById<ImageView>(R.id.ivPreview).drawable != null)
        repeat(30) { frame() }
        assertEquals(listOf(true, false), motionEvents())
    }

    @Test
    fun noMotionEventsWhenOffOrManual() {
        startWithFrames()
        for (params in listOf("""{"enabled":false}""", """{"enabled":true,"recordMode":"manual"}""")) {
            command("set_motion_config", params)
            repeat(4) { frame() }
            for (square in 0..3) frame(square)
        }
        assertTrue(motionEvents().isEmpty())
        assertEquals(0, lastStatus().getInt("motionScore"))
    }

    private fun videoFrames() = server.binaryFrames.filter { it[0].toInt() == 1 }

    @Test
    fun streamsJpegFramesAtTheProfileRateUntilStopped() {
        startWithFrames()
        command("set_view_profile", """{"width":320,"height":240,"fps":5}""")
        server.send("""{"type":"stream_control","streamVideo":true}""")
        waitFor { frame(); videoFrames().size >= 3 }
        val frames = videoFrames().take(3).map { ByteBuffer.wrap(it) }
        assertEquals(listOf(1, 2, 3), frames.map { it.getInt(1) })
        val times = frames.map { it.getLong(5) }
        assertTrue(times.zipWithNext().all { (a, b) -> b - a >= 200 })
        val jpeg = videoFrames()[0].let { BitmapFactory.decodeByteArray(it, 17, it.size - 17) }
        assertEquals(320 to 240, jpeg.width to jpeg.height)
        assertEquals(320 to 240, frames[0].getShort(13).toInt() to frames[0].getShort(15).toInt())

        server.send("""{"type":"stream_control","streamVideo":true,"preferH264":true}""")
        val before = server.binaryFrames.size
        waitFor { frame(); server.binaryFrames.size >= before + 2 }

        server.send("""{"type":"stream_control","streamVideo":false}""")
        StandInSystem.pump(app, 100)
        Thread.sleep(500)
        frame()
        val after = server.binaryFrames.size
        repeat(3) { Thread.sleep(250); frame() }
        assertEquals(after, server.binaryFrames.size)
    }

    @Test
    fun recordingCommandsAnswerAndFailedClipsLeaveNothing() {
        startWithFrames()
        command("set_motion_config", """{"recordMode":"manual"}""")
        val start = command("start_recording", """{"category":"manual"}""")
        assertEquals("开始高清录像 (1920x1080 (FHD))", start.getString("message"))
        StandInSystem.pump(app, 2_100)
        assertEquals("manual", lastStatus().getString("recordingCategory"))
        assertEquals("已在录像中", command("start_recording").getString("message"))
        assertEquals("已停止录像，正在上传至 NAS", command("stop_recording").getString("message"))
        waitFor { !MonitorForegroundService.currentUiState.isRecording }
        assertEquals(emptyList<String>(), File(app.cacheDir, "recordings").list()!!.toList())
        assertEquals(0, MonitorForegroundService.instance!!.uploadQueue.getPendingCount())

        command("set_motion_config", """{"recordMode":"continuous"}""")
        assertEquals("continuous", MonitorForegroundService.currentUiState.recordingCategory)
    }
}
