/*
 * Queues finished recordings and uploads each as a multipart POST, trying the configured endpoints
 * in order until one accepts. enqueueRecording trims the local recordings cache, adds the item and
 * starts a drain. The drain runs on a single worker thread and works on the head of the queue: it
 * removes the item and deletes its files only after a successful upload, and stops at the first
 * item that no endpoint accepts, so order is kept. The draining flag allows only one drain task to
 * be scheduled at a time. Photo uploads share the same worker thread, so they wait behind a
 * running drain, and onQueueChanged reports the size after each change, on whichever thread made
 * it.
 */
package com.torverel.app

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class UploadQueueManager(
    private val context: Context,
    private val config: MonitorConfig,
    private val onQueueChanged: (Int) -> Unit,
) {
    private val tag = "UploadQueueManager"
    private val queue = ConcurrentLinkedQueue<PendingRecording>()
    /**
     * One worker; a task handed on after shutdown, such as a clip whose Finalize arrives after the
     * service stopped, is discarded rather than thrown back at the caller.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    /**
     * True from the moment a drain is scheduled until its loop exits in finally, so overlapping
     * triggers merge into one drain.
     */
    private val draining = AtomicBoolean(false)
    /**
     * Long write and read timeouts allow for large video bodies, and retryOnConnectionFailure lets
     * OkHttp retry on a fresh connection.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Read straight from the concurrent queue, so the value is a snapshot that may already be out
     * of date.
     */
    fun getPendingCount(): Int = queue.size

    fun enqueueRecording(item: PendingRecording) {
        // Pruning runs before the offer, so a cache over the limit is trimmed each time a
        // recording arrives.
        pruneLocalCacheIfOversized()
        queue.offer(item)
        onQueueChanged(queue.size)
        triggerDrain()
    }

    fun triggerDrain() {
        // If a drain is already scheduled or running, this call does nothing and relies on that
        // loop to reach the new item.
        if (!draining.compareAndSet(false, true)) return
        executor.execute {
            var emptied = false
            try {
                while (true) {
                    // Peek rather than poll, so the item stays at the head until it uploads or its
                    // video is found missing.
                    val item = queue.peek()
                    if (item == null) {
                        emptied = true
                        break
                    }
                    // A missing or empty video can never upload, so it is dropped along with its
                    // audio instead of blocking the queue.
                    if (!item.videoFile.exists() || item.videoFile.length() == 0L) {
                        queue.poll()
                        item.audioFile?.delete()
                        onQueueChanged(queue.size)
                        continue
                    }
                    val ok = uploadRecordingToAnyEndpoint(item)
                    if (ok) {
                        queue.poll()
                        runCatching { item.videoFile.delete() }
                        runCatching { item.audioFile?.delete() }
                        onQueueChanged(queue.size)
                    } else {
                        // On failure the drain ends with the item still at the head; it is retried
                        // only on the next enqueue or triggerDrain call.
                        break
                    }
                }
            } finally {
                draining.set(false)
            }
            // An item offered after the queue was found empty, while draining was still set, is
            // drained now.
            if (emptied && queue.isNotEmpty()) triggerDrain()
        }
    }

    /**
     * onResult runs on the worker thread, not on the caller's thread.
     */
    fun uploadPhotoAsync(jpegBytes: ByteArray, onResult: (Boolean, String) -> Unit) {
        executor.execute {
            val endpoints = config.orderedEndpoints
            val pairingToken = config.pairingToken
            // Without endpoints or a token, no request is sent and the caller gets an immediate
            // failure.
            if (endpoints.isEmpty() || pairingToken.isBlank()) {
                onResult(false, "未配置服务端地址或配对令牌")
                return@execute
            }
            // Each endpoint's error overwrites the one before, so only the last endpoint's error
            // reaches the caller.
            var lastError = "上传失败"
            for (baseUrl in endpoints) {
                try {
                    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("deviceId", config.deviceId)
                        .addFormDataPart("capturedAt", System.currentTimeMillis().toString())
                        .addFormDataPart(
                            "photo",
                            "snap_${System.currentTimeMillis()}.jpg",
                            jpegBytes.toRequestBody("image/jpeg".toMediaType()),
                        )
                        .build()
                    val request = Request.Builder().url("$baseUrl/api/device/upload-photo")
                        .header("X-Device-Token", pairingToken)
                        .header("X-Device-Id", config.deviceId)
                        .post(multipart)
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            onResult(true, "照片已保存至 NAS")
                            // Returning from execute skips the remaining endpoints and the final
                            // failure callback.
                            return@execute
                        }
                        lastError = "HTTP ${response.code}"
                    }
                } catch (ex: Exception) {
                    lastError = ex.message ?: "网络异常"
                }
            }
            onResult(false, lastError)
        }
    }

    private fun uploadRecordingToAnyEndpoint(item: PendingRecording): Boolean {
        val endpoints = config.orderedEndpoints
        val pairingToken = config.pairingToken
        // Counts as a failure, so the drain stops and keeps the item for a later attempt.
        if (endpoints.isEmpty() || pairingToken.isBlank()) return false
        for (baseUrl in endpoints) {
            try {
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("deviceId", config.deviceId)
                    .addFormDataPart("category", item.category)
                    .addFormDataPart("resolution", item.resolution)
                    .addFormDataPart("startedAt", item.startedAt.toString())
                    .addFormDataPart(
                        "video",
                        item.videoFile.name,
                        item.videoFile.asRequestBody("video/mp4".toMediaType()),
                    )
                item.motionScore?.let { builder.addFormDataPart("motionScore", it.toString()) }
                // A file of 44 bytes or less holds at most a WAV header and no samples, so such
                // audio is left out of the upload.
                item.audioFile?.takeIf { it.exists() && it.length() > 44 }?.let { wav ->
                    builder.addFormDataPart("audio", wav.name, wav.asRequestBody("audio/wav".toMediaType()))
                }
                val request = Request.Builder().url("$baseUrl/api/device/upload-recording")
                    .header("X-Device-Token", pairingToken)
                    .header("X-Device-Id", config.deviceId)
                    .post(builder.build())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.i(tag, "Uploaded recording ${item.videoFile.name} via $baseUrl")
                        // The first endpoint to answer 2xx wins, and later endpoints are not
                        // contacted.
                        return true
                    }
                    Log.w(tag, "Upload failed ($baseUrl): HTTP ${response.code}")
                }
            } catch (ex: Exception) {
                Log.w(tag, "Upload error ($baseUrl): ${ex.message}")
            }
        }
        // Reached when every endpoint either threw or answered with a non-2xx code.
        return false
    }

    private fun pruneLocalCacheIfOversized() {
        try {
            val dir = File(context.cacheDir, "recordings")
            if (!dir.exists()) return
            // 1,500 MiB, which is 1,572,864,000 bytes.
            val maxBytes = 1_500L * 1024 * 1024
            // Files are sorted oldest first by modification time, and the oldest are deleted until
            // the total fits. For example, a 1,600 MiB total whose oldest file is 200 MiB drops to
            // 1,400 MiB after one deletion.
            val files = dir.listFiles().orEmpty().sortedBy { it.lastModified() }
            var total = files.sumOf { it.length() }
            for (f in files) {
                if (total <= maxBytes) break
                total -= f.length()
                f.delete()
            }
        } catch (_: Exception) {
        }
    }

    fun shutdown() {
        // shutdownNow interrupts a running upload and discards queued tasks, and the callbacks of
        // discarded photo uploads never run.
        executor.shutdownNow()
    }
}
