/*
 * Robolectric tests of the uploads and the remote update against the stand-in server: finished
 * clips through the service's UploadQueueManager, take_photo and ota_update.
 */
package com.torverel.app

import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraManager
import com.torverel.stubs.StandInCamera
import com.torverel.stubs.StandInCameraSession
import com.torverel.stubs.StandInEncoder
import com.torverel.stubs.StandInStillReader
import com.torverel.stubs.StandInSystem
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Tests the upload paths from both ends: clips are put straight into the running service's
 * UploadQueueManager as files shaped like finished recordings, while photos and updates are
 * started by server commands. StandInServer records each POST with its path, headers and multipart
 * parts, where each part is a pair of file name and bytes. Changing server.token makes the server
 * refuse requests, which is how the tests drive refusals and retries. The photo tests rely on
 * frames fed by StandInCamera.deliverFrame, and with native graphics and the extra shadows,
 * ImageCapture itself runs.
 */
@RunWith(RobolectricTestRunner::class)
class UploadsTest : ServiceTestBase() {
    /**
     * The directory is created up front so that clip can write files before the service has made
     * it.
     */
    private val recordings = File(app.cacheDir, "recordings").apply { mkdirs() }

    /** A finished clip as the service's Finalize handler makes it. */
    private fun clip(name: String, category: String = "motion", score: Int? = 42): PendingRecording {
        val video = File(recordings, "rec_$name.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val audio = File(recordings, "rec_$name.wav").apply { writeBytes(ByteArray(100) { 7 }) }
        // startedAt is expected back as the text 1700000000000, and a null score should leave out
        // the motionScore part.
        return PendingRecording(video, audio, category, "1920x1080", 1_700_000_000_000, score)
    }

    /**
     * Reads the queue from the running service, so it works only between a start and a stop.
     */
    private fun queue() = MonitorForegroundService.instance!!.uploadQueue

    private fun uploadedVideos() = server.uploads.map { String(it.parts.getValue("video").first!!.toByteArray()) }

    @Test
    fun finishedClipIsPostedWithItsPartsThenDeleted() {
        // Starting behind a dead LAN URL means the upload has to reach the server through the
        // public URL.
        startBehindDeadLan()
        val item = clip("motion_1")
        queue().enqueueRecording(item)
        waitFor { server.uploads.isNotEmpty() }
        val upload = server.uploads.single()
        assertEquals("/api/device/upload-recording", upload.path)
        assertEquals(token, upload.headers["X-Device-Token"])
        assertEquals(MonitorConfig(app).deviceId, upload.headers["X-Device-Id"])
        // Text fields are compared as strings once the two file parts are taken out.
        val text = upload.parts.filterKeys { it != "video" && it != "audio" }.mapValues { String(it.value.second) }
        assertEquals(
            mapOf("deviceId" to MonitorConfig(app).deviceId, "category" to "motion", "resolution" to "1920x1080",
                "startedAt" to "1700000000000", "motionScore" to "42"),
            text,
        )
        assertEquals("rec_motion_1.mp4" to 2048, upload.parts.getValue("video").let { it.first to it.second.size })
        assertEquals("rec_motion_1.wav", upload.parts.getValue("audio").first)
        // Deletion may happen after the server has replied, so the test waits for both files to go
        // instead of checking right away.
        waitFor { !item.videoFile.exists() && !item.audioFile!!.exists() }
        // A clip whose Finalize comes after monitoring stopped is dropped, not thrown at the caller.
        val stopped = queue()
        send(MonitorForegroundService.ACTION_STOP)
        // The queue kept from before the stop is used after it; the test passes as long as this
        // call returns without throwing.
        stopped.enqueueRecording(clip("motion_2"))
    }

    @Test
    fun refusedClipStaysAtHeadAndQueueOrderIsKept() {
        startConnected()
        server.token = "rotated"
        val first = clip("manual_1", "manual", null)
        queue().enqueueRecording(first)
        // While the token is rotated the upload is refused, and the clip must stay queued with its
        // files on disk.
        StandInSystem.pump(app, 1_000)
        assertTrue(server.uploads.isEmpty())
        assertEquals(1, queue().getPendingCount())
        assertTrue(first.videoFile.exists())

        // A clip whose video is gone before it is queued should be skipped without blocking the
        // queue, and its audio file removed.
        val gone = clip("manual_2", "manual", null).also { it.videoFile.delete() }
        server.token = token
        queue().enqueueRecording(gone)
        queue().enqueueRecording(clip("manual_3", "manual", null))
        waitFor { server.uploads.size == 2 && queue().getPendingCount() == 0 }
        // Order is kept: manual_1, which was refused before, goes first and manual_3 after it,
        // while manual_2 never appears.
        assertEquals(listOf("rec_manual_1.mp4", "rec_manual_3.mp4"), server.uploads.map { it.parts.getValue("video").first })
        assertFalse(server.uploads[0].parts.containsKey("motionScore"))
        assertFalse(gone.audioFile!!.exists())
    }

    @Test
    fun reconnectingSocketRetriesTheQueue() {
        startConnected()
        server.token = "rotated"
        queue().enqueueRecording(clip("motion_2"))
        StandInSystem.pump(app, 500)
        server.token = token
        // Once the token is restored, closing the socket makes the device reconnect, and the
        // reconnect is expected to send the waiting clip within 5 s of pumped clock.
        server.close()
        assertTrue(StandInSystem.pump(app, 5_000) { server.uploads.isNotEmpty() })
    }

    @Test
    fun recordingsCacheIsPrunedOldestFirst() {
        startConnected()
        server.token = "rotated"
        val old = File(recordings, "old.mp4")
        val newer = File(recordings, "newer.mp4")
        for ((file, age) in listOf(old to 2, newer to 1)) {
            // setLength makes each file 800 MiB, that is 838,860,800 bytes, without writing data,
            // so the two hold 1600 MiB between them.
            RandomAccessFile(file, "rw").use { it.setLength(800L * 1024 * 1024) }
            file.setLastModified(System.currentTimeMillis() - age * 60_000L)
        }
        // Pruning is expected inside enqueueRecording, since the checks run right after it without
        // waiting; with the rotated token the new clip is not uploaded during the test.
        queue().enqueueRecording(clip("motion_3"))
        assertFalse(old.exists())
        assertTrue(newer.exists())
        newer.delete()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [StandInCameraSession::class, StandInStillReader::class, StandInEncoder::class])
    fun photoThroughImageCaptureIsPostedAndAnswered() {
        startConnected()
        // A registered analyzer shows that CameraX has bound the use cases, so take_photo has a
        // camera to use.
        waitFor { StandInCamera.deliverFrame(app) { _, _ -> 0 } > 0 }

        // CameraX opens the camera and issues the capture on the main looper's clock.
        fun photo(): JSONObject {
            val before = server.messagesOfType("command_result").size
            server.send("""{"type":"command","command":"take_photo"}""")
            // The pump advances the main looper's clock by up to 20 s and stops once a new
            // command_result arrives.
            assertTrue(StandInSystem.pump(app, 20_000) { server.messagesOfType("command_result").size > before })
            return server.messagesOfType("command_result").last()
        }
        assertTrue(photo().getBoolean("ok"))
        val picture = ImageIO.read(server.uploads.single().parts.getValue("photo").second.inputStream())
        assertEquals(640 to 480, picture.width to picture.height)
        // The photo's temporary snap_ file must be gone once the upload is done.
        assertEquals(0, app.cacheDir.listFiles { file -> file.name.startsWith("snap_") }!!.size)

        // While a clip records, a photo still goes through ImageCapture.
        command("start_recording", """{"category":"manual"}""")
        // 2.1 s of pumped clock covers the next device_status, which must show the manual
        // recording.
        StandInSystem.pump(app, 2_100)
        assertEquals("manual", lastStatus().getString("recordingCategory"))
        assertTrue(photo().getBoolean("ok"))
        assertEquals(listOf("/api/device/upload-photo", "/api/device/upload-photo"), server.uploads.map { it.path })

        server.token = "rotated"
        // A refused photo upload is reported in the command result as its HTTP status.
        assertEquals("HTTP 401", photo().getString("message"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [StandInCameraSession::class, StandInStillReader::class])
    fun failedStillCaptureFallsBackToNextFrame() {
        startConnected()
        waitFor { StandInCamera.deliverFrame(app) { _, _ -> 0 } > 0 }
        // A file where the cache directory was leaves ImageCapture nowhere to save the photo.
        val cache = app.cacheDir
        cache.deleteRecursively()
        // With a file where cacheDir should be, saving through ImageCapture fails, so the photo
        // has to come from an analysis frame instead.
        cache.createNewFile()

        server.send("""{"type":"command","command":"take_photo"}""")
        assertTrue(
            StandInSystem.pump(app, 20_000) {
                // A frame is fed on every check, so the fallback finds one whenever it starts
                // waiting.
                StandInCamera.deliverFrame(app) { x, y -> (x + y) % 256 }
                server.messagesOfType("command_result").isNotEmpty()
            },
        )
        assertTrue(server.messagesOfType("command_result").single().getBoolean("ok"))
        assertEquals("/api/device/upload-photo", server.uploads.single().path)
    }

    @Test
    fun photoWithoutImageCaptureUsesNextFrameAndAnswers() {
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        // The cameras that setUp added are removed so install can add them again without JPEG
        // output; binding ImageCapture then fails and only the frame path remains.
        cameras.removeCamera("0")
        cameras.removeCamera("1")
        StandInCamera.install(app, stillCapture = false)
        startConnected()
        waitFor { StandInCamera.deliverFrame(app) { _, _ -> 0 } > 0 }

        server.send("""{"type":"command","command":"take_photo"}""")
        // The 200 ms let the command reach the device before the frame it waits for is delivered.
        StandInSystem.pump(app, 200)
        StandInCamera.deliverFrame(app) { x, y -> (x * 3 + y) % 256 }
        waitFor { server.messagesOfType("command_result").isNotEmpty() }
        val result = server.messagesOfType("command_result").single()
        assertEquals("take_photo", result.getString("command"))
        assertTrue(result.getBoolean("ok"))
        val photo = server.uploads.single()
        assertEquals("/api/device/upload-photo", photo.path)
        assertTrue(photo.parts.getValue("photo").second.isNotEmpty())

        server.token = "rotated"
        server.send("""{"type":"command","command":"take_photo"}""")
        StandInSystem.pump(app, 200)
        StandInCamera.deliverFrame(app) { x, _ -> x % 256 }
        waitFor { server.messagesOfType("command_result").size == 2 }
        // A refused upload still produces a command_result, with ok false and the HTTP status as
        // its message.
        assertEquals("HTTP 401", server.messagesOfType("command_result")[1].getString("message"))
        assertFalse(server.messagesOfType("command_result")[1].getBoolean("ok"))
    }

    /**
     * Builds the command with JSONObject so the values are escaped, waits for any status other
     * than downloading, then returns every ota_progress so far; the second call in the test
     * therefore clears server.messages first.
     */
    private fun ota(sha256: String, lanUrl: String, publicUrl: String): List<JSONObject> {
        server.send(
            JSONObject().put("type", "command").put("command", "ota_update").put(
                "params",
                JSONObject().put("versionName", "1.3.0").put("sha256", sha256).put("lanUrl", lanUrl).put("publicUrl", publicUrl),
            ).toString(),
        )
        waitFor { server.messagesOfType("ota_progress").any { it.getString("status") != "downloading" } }
        return server.messagesOfType("ota_progress")
    }

    @Test
    fun otaUpdateDownloadsChecksAndOpensInstaller() {
        // The bytes repeat with a period of 251, so a chunk written at the wrong offset changes
        // both the file and its hash.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        server.serve("/ota/app.apk", apk)
        // The hex digest is lowercase here and is sent in uppercase, so the device's check is
        // expected to ignore case.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        startConnected()

        // The LAN URL names a path the server does not serve, so the download has to fall back to
        // the public URL.
        val progress = ota(sha.uppercase(), "${server.url}/missing.apk", "${server.url}/ota/app.apk")
        assertEquals("downloading", progress.first().getString("status"))
        assertEquals("ready", progress.last().getString("status"))
        assertEquals(100, progress.last().getInt("progress"))
        assertArrayEquals(apk, File(app.cacheDir, "ota/TorveRel_update_1.3.0.apk").readBytes())
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer is given a FileProvider content URI for the file under cache/ota, not a
        // file path.
        assertEquals("content://com.torverel.app.fileprovider/ota/TorveRel_update_1.3.0.apk", install.dataString)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .count { it.extras.getString("android.title") == "TorveRel 新版本 v1.3.0 已就绪" })

        server.messages.clear()
        // 64 zeros have the length of a SHA-256 hex digest but cannot match it, so the download is
        // expected to end with an error.
        val wrong = ota("00".repeat(32), "${server.url}/ota/app.apk", "")
        assertEquals("error", wrong.last().getString("status"))
        assertEquals("下载失败：SHA-256 校验不一致", wrong.last().getString("message"))
    }
}
