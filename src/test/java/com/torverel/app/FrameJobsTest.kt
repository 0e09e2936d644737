/*
 * Robolectric tests of the jobs that start at a camera frame or a recording command, with frames
 * from the stand-in camera handed to the service's own analyzer: motion detection, live video
 * (H.264 through the stand-in encoder) and clip recording with its upload.
 */
package com.torverel.app

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torverel.stubs.StandInCamera
import com.torverel.stubs.StandInCameraSession
import com.torverel.stubs.StandInEncoder
import com.torverel.stubs.StandInSystem
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInEncoder::class, StandInCameraSession::class])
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

    private fun h264Frames() = server.binaryFrames.filter { it[0].toInt() == 4 }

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

        // H.264 through the stand-in encoder: a key frame led by the codec config, then a delta
        // frame, a key frame again right after request_keyframe (well within the 2 s interval),
        // and packets again after a codec error.
        server.send("""{"type":"stream_control","streamVideo":true,"preferH264":true}""")
        waitFor { frame(); h264Frames().size >= 2 }
        val (key, delta) = h264Frames().map { ByteBuffer.wrap(it) }
        assertEquals(listOf(1, 320, 240), listOf(key.get(1).toInt(), key.getShort(6).toInt(), key.getShort(8).toInt()))
        val config = byteArrayOf(0, 0, 0, 1, 0x67, 1, 64, 0, 240.toByte(), 0, 0, 0, 1, 0x68)
        assertEquals((config + byteArrayOf(0, 0, 0, 1, 0x65)).toList(), h264Frames()[0].toList().subList(10, 29))
        assertEquals(0, delta.get(1).toInt())
        server.send("""{"type":"request_keyframe"}""")
        val sent = h264Frames().size
        waitFor { frame(); h264Frames().drop(sent).any { it[1].toInt() == 1 } }
        val requested = ByteBuffer.wrap(h264Frames().drop(sent).first { it[1].toInt() == 1 })
        assertTrue(requested.getInt(2) - key.getInt(2) < 2_000)
        val beforeError = h264Frames().size
        StandInEncoder.codecError = true
        waitFor { frame(); h264Frames().size >= beforeError + 3 }

        server.send("""{"type":"stream_control","streamVideo":false}""")
        StandInSystem.pump(app, 100)
        Thread.sleep(500)
        frame()
        val after = server.binaryFrames.size
        repeat(3) { Thread.sleep(250); frame() }
        assertEquals(after, server.binaryFrames.size)
    }

    @Test
    fun recordingCommandsMakeAClipThatIsUploaded() {
        startWithFrames()
        command("set_motion_config", """{"recordMode":"manual"}""")
        val start = command("start_recording", """{"category":"manual"}""")
        assertEquals("开始高清录像 (1920x1080 (FHD))", start.getString("message"))
        StandInSystem.pump(app, 2_100)
        assertEquals("manual", lastStatus().getString("recordingCategory"))
        assertEquals("已在录像中", command("start_recording").getString("message"))
        assertEquals("已停止录像，正在上传至 NAS", command("stop_recording").getString("message"))
        // CameraX's clip from the stand-in encoder (its samples, from the first key frame on) and
        // the clip's WAV are posted, then deleted.
        waitFor { server.uploads.isNotEmpty() }
        val upload = server.uploads.single()
        assertEquals("/api/device/upload-recording" to "manual", upload.path to String(upload.parts.getValue("category").second))
        val (video, audio) = upload.parts.getValue("video") to upload.parts.getValue("audio")
        assertTrue(video.first!!.matches(Regex("rec_manual_\\d+\\.mp4")) && video.second.size > 1024)
        assertEquals(listOf<Byte>(0, 0, 0, 1, 0x65), video.second.take(5))
        assertEquals(video.first!!.replace(".mp4", ".wav"), audio.first)
        waitFor { File(app.cacheDir, "recordings").list()!!.isEmpty() }
        assertEquals(0, MonitorForegroundService.instance!!.uploadQueue.getPendingCount())

        command("set_motion_config", """{"recordMode":"continuous"}""")
        assertEquals("continuous", MonitorForegroundService.currentUiState.recordingCategory)
        StandInSystem.pump(app, 500)
        command("stop_recording")
        waitFor { server.uploads.size == 2 }
        assertEquals("continuous", String(server.uploads[1].parts.getValue("category").second))

        // A clip cut by a quality change is posted with the size it was recorded at.
        StandInSystem.pump(app, 2_100) { MonitorForegroundService.currentUiState.recordingCategory == "continuous" }
        StandInSystem.pump(app, 500)
        command("set_record_profile", """{"quality":"SD"}""")
        assertTrue(StandInSystem.pump(app, 5_000) { server.uploads.size == 3 })
        assertEquals("1920x1080", String(server.uploads[2].parts.getValue("resolution").second))
    }
}
