/*
 * Runs the camera monitor as a foreground service. It binds CameraX use cases for clip recording,
 * frame analysis and, where the device allows, still capture. It keeps one WebSocket open to a
 * configured server and exchanges binary media frames and JSON control messages over it. Analysis
 * frames run on a single-thread executor through motion detection, then into H264 or JPEG
 * streaming and a scaled bitmap for local preview. Socket callbacks post commands to the main
 * thread, where recording, camera rebinds and the status ticker also run. startMonitoring must
 * come before all of this, and isServiceActive stops camera setup, reconnects, ticks and
 * notification updates once stopMonitoring has run.
 */
package com.torverel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.util.Size
import android.view.Surface

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

import java.io.File
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONArray
import org.json.JSONObject

/**
 * Extends LifecycleService so that bindToLifecycle(this, ...) ties the CameraX use cases to this
 * service's lifetime rather than to an activity.
 */
class MonitorForegroundService : LifecycleService() {
    companion object {
        private const val TAG = "MonitorFgService"
        private const val CHANNEL_ID = "monitor_cam_service"
        private const val NOTIF_ID = 1001
        const val ACTION_STOP = "com.torverel.app.ACTION_STOP"
        const val ACTION_START = "com.torverel.app.ACTION_START"

        /**
         * Set in onCreate and cleared in onDestroy, so other components reach the running service
         * through it; it is volatile because callers on other threads read it.
         */
        @Volatile
        var instance: MonitorForegroundService? = null
            private set

        /**
         * When non-null and the screen is not dimmed, each throttled analysis frame is posted here
         * on the main thread as a bitmap. The receiver keeps the bitmap, because the service
         * recycles only bitmaps that it does not hand over.
         */
        @Volatile
        var onPreviewFrame: ((Bitmap) -> Unit)? = null
        /**
         * Invoked on the main thread with every snapshot that publishUiState builds.
         */
        @Volatile
        var onUiStateChanged: ((MonitorUiState) -> Unit)? = null
        /**
         * Holds the last published snapshot, so a listener that attaches late can read the current
         * state without waiting for the next tick.
         */
        @Volatile
        var currentUiState: MonitorUiState = MonitorUiState()
            private set

        /**
         * First byte of every binary socket message. Only FRAME_AUDIO_TO_DEVICE is accepted
         * inbound; the other three types are only sent.
         */
        private const val FRAME_VIDEO: Byte = 0x01
        private const val FRAME_AUDIO_FROM_DEVICE: Byte = 0x02
        private const val FRAME_AUDIO_TO_DEVICE: Byte = 0x03
        private const val FRAME_H264: Byte = 0x04
    }

    private lateinit var config: MonitorConfig
    private lateinit var audioEngine: AudioDuplexEngine
    private lateinit var h264Encoder: H264LiveEncoder
    lateinit var uploadQueue: UploadQueueManager
        private set

    /**
     * Set by the server's stream_control message and cleared whenever the socket closes or fails,
     * so streaming resumes only after the server asks again.
     */
    @Volatile private var streamVideoWanted = false
    @Volatile private var preferH264Stream = false
    /**
     * Set when a photo cannot go through ImageCapture; the next analysis frame consumes it and
     * encodes a snapshot from the analysis image instead.
     */
    @Volatile private var pendingPhotoRequest = false
    private var imageCapture: ImageCapture? = null
    private val motionDetector = MotionDetector()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so analysis frames and photo-saved callbacks run one at a time, and the
     * motion fields they write are never updated concurrently from this executor.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Pings every 15 s keep the link alive and expose a dead peer. A read timeout of 0 disables
     * the read deadline, since the socket can stay silent for long periods.
     */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private var webSocket: WebSocket? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var boundCamera: Camera? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var cameras: List<CameraDescriptor> = emptyList()
    private var currentCameraId: String = "0"
    private var torchEnabled = false
    private var screenDimmed = false
    /**
     * After set_rotation this holds only 0, 90, 180 or 270.
     */
    @Volatile private var extraRotationDegrees = 0
    /**
     * Replaced by the label that quality selection returns on each bind; it is shown in
     * notifications, reported to the server, and its part before the first space tags uploaded
     * clips.
     */
    private var activeBestRecLabel: String = "1920x1080 (FHD)"
    @Volatile private var viewProfile = ViewProfile()
    @Volatile private var motionConfig = MotionConfig()
    @Volatile private var recordQuality = "AUTO_BEST"
    /**
     * Incremented once per JPEG video frame sent, which lets the receiver detect dropped frames;
     * H264 frames carry no sequence number.
     */
    private val frameSeq = AtomicInteger(0)
    private var wsConnected = AtomicBoolean(false)
    /**
     * Backoff for reconnect attempts; it doubles up to 15 s in scheduleReconnect and returns to 2
     * s on a successful open.
     */
    private var reconnectDelayMs = 2000L
    /**
     * Advanced only on connection failure and taken modulo the endpoint count, so a failing server
     * rotates to the next configured endpoint.
     */
    private var endpointIndex = 0
    private var activeEndpointUrl = ""
    private var isServiceActive = AtomicBoolean(false)

    // Dynamic detection and clip recording states
    private var activeRecording: Recording? = null
    /**
     * Describe the recording in flight. The Finalize handler copies them into locals and then
     * resets them before starting the next clip.
     */
    private var currentRecVideoFile: File? = null
    private var currentRecAudioFile: File? = null
    private var currentRecCategory: String? = null
    private var currentRecStartedAt: Long = 0L
    private var currentRecPeakMotion: Int = 0
    
    /**
     * Set by checkRecordingLifecycle just before it stops a segment, so the Finalize handler
     * chains a new clip of the same kind. stopActiveRecording(keepRolling = false) clears them so
     * that a deliberate stop does not restart.
     */
    private var restartContinuousAfterStop = false
    private var restartMotionAfterStop = false
    /**
     * Time of the latest detected motion; checkRecordingLifecycle measures the hold window for
     * motion clips from it.
     */
    private var lastMotionSeenAt = 0L
    private var lastMotionDetected = false
    private var lastMotionScore = 0
    /**
     * Time of the last frame used for streaming or preview; frames that arrive within the target
     * interval are skipped.
     */
    private var lastFrameSentAt = 0L

    /**
     * Loads the persisted settings into the volatile fields read by the analysis thread. It then
     * wires the audio engine's PCM output to sendAudioFrameToServer and the encoder's output to
     * sendH264FrameToServer.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        config = MonitorConfig(this)
        viewProfile = config.viewProfile
        motionConfig = config.motionConfig
        recordQuality = config.recordQuality
        extraRotationDegrees = config.extraRotationDegrees
        uploadQueue = UploadQueueManager(this, config) { publishUiState() }
        audioEngine = AudioDuplexEngine(this) { sr, pcm, len -> sendAudioFrameToServer(sr, pcm, len) }
        h264Encoder = H264LiveEncoder { key, ts, w, h, data -> sendH264FrameToServer(key, ts, w, h, data) }
        createNotificationChannel()
    }

    /**
     * A local toggle from the UI. It pushes status at once so the server sees the change, and a
     * dimmed screen suppresses preview bitmaps in processAnalysisFrame.
     */
    fun setScreenDimmedLocal(dimmed: Boolean) {
        screenDimmed = dimmed
        sendDeviceStatus()
        publishUiState()
    }

    /**
     * ACTION_STOP returns START_NOT_STICKY, so the system will not recreate the service after the
     * stop. Any other intent, including the null intent of a sticky restart, starts monitoring.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent?.action == ACTION_STOP) {
            stopMonitoring()
            stopSelf()
            return START_NOT_STICKY
        }
        startMonitoring()
        return START_STICKY
    }

    /**
     * Stops monitoring before shutting down the upload queue and analysis executor, so no
     * recording or frame work is left using them.
     */
    override fun onDestroy() {
        stopMonitoring()
        uploadQueue.shutdown()
        analysisExecutor.shutdownNow()
        instance = null
        super.onDestroy()
    }

    /**
     * compareAndSet makes repeated start commands idempotent: later calls only republish UI state.
     * On API 29 and up the foreground type declares camera and microphone use, which capture from
     * a foreground service requires there.
     */
    private fun startMonitoring() {
        if (!isServiceActive.compareAndSet(false, true)) {
            publishUiState()
            return
        }
        val notification = buildNotification("监控运行中 · 正在连接服务器")
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, notification)
        }
        acquireWakeLock()

        cameras = CameraCapabilityInspector.inspectAllCameras(this)
        // Picks the first back-facing camera, else the first camera reported, else the id "0" when
        // none was found.
        val defaultBack = cameras.firstOrNull { it.lensFacing == "back" } ?: cameras.firstOrNull()
        currentCameraId = defaultBack?.id ?: "0"

        audioEngine.start()
        setupCamera()
        connectWebSocket()
        // Removing before posting keeps a second start from running two tickers.
        mainHandler.removeCallbacks(statusTicker)
        mainHandler.postDelayed(statusTicker, 1500L)
        publishUiState()
    }

    /**
     * removeCallbacksAndMessages(null) cancels the ticker, pending reconnects and posted remote
     * commands at once. The recording is stopped with its restart flags cleared, so its Finalize
     * handler uploads it but does not chain another clip.
     */
    fun stopMonitoring() {
        if (!isServiceActive.compareAndSet(true, false)) return
        mainHandler.removeCallbacksAndMessages(null)
        stopActiveRecording(keepRolling = false)
        h264Encoder.stop()
        audioEngine.stop()
        try {
            webSocket?.close(1000, "stopped")
        } catch (_: Exception) {}
        webSocket = null
        wsConnected.set(false)
        try {
            cameraProvider?.unbindAll()
        } catch (_: Exception) {}
        boundCamera = null
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        publishUiState()
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. Because it is not reference
     * counted, the single release in releaseWakeLock frees it however many times it was acquired.
     */
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorveRel::WatchdogLock")
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock
        } catch (e: Exception) {
            Log.w(TAG, "WakeLock warning: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        wakeLock = null
    }

    /**
     * The provider future resolves later on the main executor; the active check drops the result
     * if monitoring was stopped in the meantime.
     */
    private fun setupCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            if (!isServiceActive.get()) return@addListener
            try {
                cameraProvider = future.get()
                bindCameraUseCases()
            } catch (e: Exception) {
                Log.e(TAG, "CameraProvider failed", e)
                publishUiState("相机初始化失败: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Fully rebuilds the camera pipeline. It is used for first setup, quality changes and camera
     * switches. Stopping the recording here is asynchronous, so its Finalize event still arrives
     * afterwards and uploads the old clip. The motion detector is reset so the new stream does not
     * compare against the old camera's frames.
     */
    private fun bindCameraUseCases() {
        val provider = cameraProvider ?: return
        stopActiveRecording(keepRolling = false)
        provider.unbindAll()
        motionDetector.reset()

        val descriptor = cameras.firstOrNull { it.id == currentCameraId }
        val selector = CameraCapabilityInspector.buildSelectorForCameraId(currentCameraId, descriptor?.lensFacing ?: "back")

        // 1. Bind and parse capabilities for Quality Selector
        val probeCamera = try {
            // If the descriptor-based selector cannot bind, capabilities are read from the default
            // back camera instead; the later binds still use the original selector.
            provider.bindToLifecycle(this, selector)
        } catch (e: Exception) {
            Log.w(TAG, "Selector fallback to default back camera: ${e.message}")
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA)
        }
        // Returns a pair: the QualitySelector given to the Recorder, and a readable label that
        // becomes activeBestRecLabel.
        val capabilities = CameraCapabilityInspector.selectBestQualitySelector(probeCamera.cameraInfo, recordQuality)
        val qualitySelector = capabilities.first
        activeBestRecLabel = capabilities.second
        // Releases the probe binding so that the final bind starts from nothing bound.
        provider.unbindAll()

        // 2. Build VideoCapture using best quality
        val recorder = Recorder.Builder()
            .setQualitySelector(qualitySelector)
            .build()
        val capture = VideoCapture.withOutput(recorder)

        // 3. Build ImageAnalysis targeting 1280x720, keeping only the latest frame
        val analysisResolution = ResolutionSelector.Builder()
            .setResolutionStrategy(
                ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
            )
            .build()
        // With keep-only-latest, frames that arrive while the analyzer is busy are dropped, not
        // queued, so slow encoding never builds a backlog or delay.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(analysisResolution)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Every frame goes to processAnalysisFrame on the single analysis thread.
        analysis.setAnalyzer(analysisExecutor) { image -> processAnalysisFrame(image) }

        // 4. Build ImageCapture (with graceful 2-UseCase fallback on unsupported hardware)
        val photoCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        // Tries video, analysis and still capture together. If the device rejects that
        // combination, it rebinds without ImageCapture and leaves imageCapture null, which sends
        // photo requests through the analysis-frame snapshot path.
        boundCamera = try {
            provider.bindToLifecycle(this, selector, capture, analysis, photoCapture).also {
                imageCapture = photoCapture
            }
        } catch (e: Exception) {
            Log.w(TAG, "3-UseCase unsupported on this device, falling back to 2-UseCase: ${e.message}")
            provider.unbindAll()
            imageCapture = null
            provider.bindToLifecycle(this, selector, capture, analysis)
        }
        videoCapture = capture
        imageAnalysis = analysis
        // Runs after the new use cases exist, since target rotation is set on the VideoCapture and
        // ImageCapture objects themselves.
        applyCameraTargetRotation()
        val camera = boundCamera
        // Re-applies a torch that was on before the rebind. On a camera without flash the flag is
        // cleared so that reported status matches the hardware.
        if (torchEnabled && camera?.cameraInfo?.hasFlashUnit() == true) {
            camera.cameraControl.enableTorch(true)
        } else {
            torchEnabled = false
        }
        // Automatically start continuous clip recording if enabled
        if (motionConfig.recordMode == "continuous") {
            startNewRecording("continuous")
        }
        // Re-registers because the camera id, recording label and torch support may all have
        // changed with this bind.
        sendDeviceRegister()
        sendDeviceStatus()
        publishUiState()
    }



    /**
     * Handles each analysis frame on the analysis executor: photo fallback, motion detection, then
     * streaming and preview. The finally block always closes the ImageProxy; until it is closed,
     * CameraX delivers no further frames.
     */
    private fun processAnalysisFrame(image: ImageProxy) {
        try {
            val now = System.currentTimeMillis()

            // Pending one-shot photo fallback path
            if (pendingPhotoRequest) {
                // The flag is cleared before encoding, so one request yields at most one snapshot;
                // 92 is the JPEG quality passed in.
                pendingPhotoRequest = false
                val jpeg = ImageFrameProcessor.encodeHighResSnapshot(image, 92, extraRotationDegrees)
                if (jpeg != null) {
                    uploadQueue.uploadPhotoAsync(jpeg) { ok, msg ->
                        sendCommandResult("take_photo", ok, msg)
                    }
                }
            }

            // 1. Motion Detection
            val motion = motionConfig
            // Motion is analysed only when enabled and the record mode is not manual; otherwise
            // the score and flag are zeroed so that status shows no motion.
            if (motion.enabled && motion.recordMode != "manual") {
                val analysis = motionDetector.analyze(image, motion.sensitivity)
                lastMotionScore = analysis.score
                val wasOn = lastMotionDetected
                lastMotionDetected = analysis.detected
                if (analysis.detected) {
                    lastMotionSeenAt = now
                    // Tracks the peak score of the clip in progress; it is reported only for
                    // motion clips.
                    if (analysis.score > currentRecPeakMotion) currentRecPeakMotion = analysis.score
                    // Auto start recording if not active and mode is motion-driven
                    if (motion.recordMode == "motion" && activeRecording == null) {
                        // Recording state is owned by the main thread, so the start is posted
                        // there. Once the first post runs, activeRecording is set, and
                        // startNewRecording ignores any duplicate posts queued before that.
                        mainHandler.post { startNewRecording("motion") }
                    }
                }
                // Events are sent only on transitions, not for every frame in which motion
                // continues.
                if (analysis.detected != wasOn) {
                    sendMotionEvent(analysis.detected, analysis.score)
                }
            } else {
                lastMotionScore = 0
                lastMotionDetected = false
            }

            // 2. Video Mirror / Preview Scaling
            val showPreview = onPreviewFrame != null && !screenDimmed
            // H264对准流畅度：只要开启视频推送 + Socket，无论有无本地预览，都必须独立泵送编码
            val wantVideoStream = streamVideoWanted && wsConnected.get()
            // The encoder stops whenever streaming is not wanted or the socket is down, so the
            // next stream starts with a fresh encoder configuration.
            if (!wantVideoStream) {
                h264Encoder.stop()
            }
            if (!showPreview && !wantVideoStream) return

            val profile = viewProfile
            // fps is clamped to 1..30, giving an interval of at least 33 ms. For example fps 15
            // gives 1000/15 = 66 ms, fps 30 gives 33 ms and fps 1 gives 1000 ms.
            val targetIntervalMs = (1000L / profile.fps.coerceIn(1, 30)).coerceAtLeast(33L)
            if (now - lastFrameSentAt < targetIntervalMs) return
            lastFrameSentAt = now

            // Streaming uses the requested view size; preview alone uses a fixed 640x360.
            val targetW = if (wantVideoStream) profile.width else 640
            val targetH = if (wantVideoStream) profile.height else 360
            val bitmap = ImageFrameProcessor.toOrientedScaledBitmap(image, targetW, targetH, extraRotationDegrees) ?: return
            var streamedAsH264 = false
            // The H264 path is used only when requested and the encoder has not failed
            // permanently. If configuration fails or feedBitmap returns false, streamedAsH264
            // stays false and this frame is sent as JPEG instead.
            if (wantVideoStream && preferH264Stream && !h264Encoder.failedPermanently) {
                if (h264Encoder.startOrReconfigure(bitmap.width, bitmap.height, profile.fps, profile.quality)) {
                    streamedAsH264 = h264Encoder.feedBitmap(bitmap)
                }
            } else if (!preferH264Stream) {
                // The encoder is stopped when the server no longer prefers H264, so it does not
                // keep resources while JPEG is in use.
                h264Encoder.stop()
            }
            // JPEG is the default and fallback stream format.
            if (wantVideoStream && !streamedAsH264) {
                val jpegBytes = ImageFrameProcessor.compressBitmapToJpeg(bitmap, profile.quality)
                sendVideoFrameToServer(jpegBytes, bitmap.width, bitmap.height, now)
            }
            // The bitmap goes to the preview callback when there is one; otherwise it is recycled
            // here, since nothing else holds it.
            if (showPreview) {
                mainHandler.post { onPreviewFrame?.invoke(bitmap) }
            } else {
                bitmap.recycle()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Frame process warning: ${e.message}")
        } finally {
            image.close()
        }
    }

    /**
     * Does nothing if a clip is already running or no VideoCapture is bound. The video and WAV
     * files share a timestamped base name; category "motion" at ts 12345 gives
     * rec_motion_12345.mp4 and rec_motion_12345.wav.
     */
    private fun startNewRecording(category: String) {
        if (activeRecording != null) return
        val capture = videoCapture ?: return
        val cacheDir = File(cacheDir, "recordings").apply { mkdirs() }
        val ts = System.currentTimeMillis()
        val fileCategory = toFileNameSegment(category)
        val videoFile = File(cacheDir, "rec_${fileCategory}_${ts}.mp4")
        val audioFile = File(cacheDir, "rec_${fileCategory}_${ts}.wav")

        currentRecVideoFile = videoFile
        // The audio engine returns the file it actually records to, or null, and that value is
        // kept as the fallback for Finalize.
        currentRecAudioFile = audioEngine.startWavRecording(audioFile)
        currentRecCategory = category
        currentRecStartedAt = ts
        // The peak starts from the current score, so motion seen in the frame that triggered the
        // clip is counted.
        currentRecPeakMotion = lastMotionScore

        // The clip keeps the label it is recorded at, even if a rebind changes it before Finalize.
        val recLabel = activeBestRecLabel
        val fileOutputOptions = FileOutputOptions.Builder(videoFile).build()
        val pendingRecording = capture.output.prepareRecording(this, fileOutputOptions)

        // Events are delivered on the main executor, the same thread that issues starts and stops,
        // so the recording fields are not touched concurrently from here.
        activeRecording = pendingRecording.start(ContextCompat.getMainExecutor(this)) { event ->
            if (event is VideoRecordEvent.Start) {
                updateNotification("正在录像 ($category · ${activeBestRecLabel})")
                sendDeviceStatus()
                publishUiState()
            } else if (event is VideoRecordEvent.Finalize) {
                // Copies the clip's details before resetting the fields, because the restart below
                // writes new values into them.
                val finalizedVideo = currentRecVideoFile
                val finalizedAudio = audioEngine.stopWavRecording() ?: currentRecAudioFile
                val cat = currentRecCategory ?: category
                val startTs = currentRecStartedAt
                // A peak motion score is attached only to motion clips; other categories upload
                // null.
                val peak = if (cat == "motion") currentRecPeakMotion else null

                // reset active recording state
                activeRecording = null
                currentRecVideoFile = null
                currentRecAudioFile = null
                currentRecCategory = null
                currentRecStartedAt = 0L

                // A video of 1024 bytes or less is treated as failed, like an error event, and
                // both files are deleted rather than queued.
                if (!event.hasError() && finalizedVideo != null && finalizedVideo.exists() && finalizedVideo.length() > 1024) {
                    // Takes the label up to its first space, so "1920x1080 (FHD)" becomes
                    // "1920x1080".
                    val resLabel = recLabel.substringBefore(" ").replace(" ", "")
                    uploadQueue.enqueueRecording(
                        PendingRecording(finalizedVideo, finalizedAudio, cat, resLabel, startTs, peak)
                    )
                } else {
                    Log.w(TAG, "Recording finalize error=${event.error}")
                    finalizedVideo?.delete()
                    finalizedAudio?.delete()
                }
                updateNotification("监控在线 · ${activeBestRecLabel}")
                sendDeviceStatus()
                publishUiState()
                
                // Chains the next segment only if a restart was requested, the service is still
                // active and the mode has not changed since the stop.
                if (restartContinuousAfterStop && isServiceActive.get() && motionConfig.recordMode == "continuous") {
                    restartContinuousAfterStop = false
                    startNewRecording("continuous")
                } else if (restartMotionAfterStop && isServiceActive.get() && motionConfig.recordMode == "motion") {
                    restartMotionAfterStop = false
                    startNewRecording("motion")
                }
            }
        }
    }

    /**
     * Replaces every character outside letters, digits, underscore and hyphen, so "my clip"
     * becomes "my_clip".
     */
    private fun toFileNameSegment(value: String): String {
        return value.replace(Regex("[^A-Za-z0-9_-]"), "_")
    }

    /**
     * stop() is asynchronous; cleanup, upload and any restart happen in the Finalize handler. With
     * keepRolling false the restart flags are cleared first, so that handler ends the chain. It
     * does nothing when no clip is active.
     */
    private fun stopActiveRecording(keepRolling: Boolean = false) {
        if (!keepRolling) {
            restartContinuousAfterStop = false
            restartMotionAfterStop = false
        }
        try {
            activeRecording?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Stop recording warning: ${e.message}")
        }
    }

    /**
     * Runs on every status tick, about every 2 s, so segment limits are enforced with that
     * granularity. It also restarts continuous recording if it is missing while a camera is bound.
     */
    private fun checkRecordingLifecycle() {
        val active = activeRecording
        val mode = motionConfig.recordMode
        if (active == null) {
            if (mode == "continuous" && boundCamera != null) {
                // Restart if missing
                startNewRecording("continuous")
            }
            return
        }

        val now = System.currentTimeMillis()
        val elapsed = (now - currentRecStartedAt) / 1000L
        // Segments are at least 15 s long, so a configured value of 10 still rotates clips at the
        // first tick past 15 s.
        val segment = motionConfig.segmentSeconds.coerceAtLeast(15)

        when (currentRecCategory) {
            "continuous" -> {
                if (elapsed >= segment) {
                    restartContinuousAfterStop = true
                    active.stop()
                }
            }
            "motion" -> {
                // Whole seconds since the last motion are compared with holdSeconds. With
                // holdSeconds 5 and the last motion 6.4 s ago, 6 is not below 5, so the clip stops
                // without restarting. While motion continues, a long clip is cut at the segment
                // length and chained.
                val isStillActive = (now - lastMotionSeenAt) / 1000L < motionConfig.holdSeconds
                if (!isStillActive) {
                    restartMotionAfterStop = false
                    active.stop()
                } else if (elapsed >= segment) {
                    restartMotionAfterStop = true
                    active.stop()
                }
            }
            "manual" -> {
                // Manual clips have a max limit of 10 minutes per single file
                if (elapsed >= 600L) {
                    // Manual clips stop after 600 s with no chained restart.
                    active.stop()
                }
            }
        }
    }

    /**
     * Without ImageCapture the request is deferred to the next analysis frame. In either path the
     * result reaches the server through sendCommandResult once the upload completes.
     */
    private fun takeRemotePhoto() {
        val capture = imageCapture
        if (capture == null) {
            pendingPhotoRequest = true
            return
        }
        val file = File(cacheDir, "snap_${System.currentTimeMillis()}.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(file).build()
        // The callback runs on the analysis executor, so reading the file and starting the upload
        // keep the main thread free; the temporary file is deleted after it is read.
        capture.takePicture(options, analysisExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                try {
                    val bytes = file.readBytes()
                    file.delete()
                    uploadQueue.uploadPhotoAsync(bytes) { ok, msg ->
                        sendCommandResult("take_photo", ok, msg)
                    }
                } catch (e: Exception) {
                    sendCommandResult("take_photo", false, "读取照片失败: ${e.message}")
                }
            }

            override fun onError(exception: ImageCaptureException) {
                file.delete()
                // On capture error the file is removed and the request is marked pending.
                pendingPhotoRequest = true
            }
        })
    }

    /**
     * Needs at least one endpoint and a non-blank token; otherwise it only shows a pairing prompt
     * and does not retry. The http or https scheme becomes ws or wss, and the token and device id
     * are URL-encoded into the query.
     */
    private fun connectWebSocket() {
        if (!isServiceActive.get()) return
        val endpoints = config.orderedEndpoints
        val token = config.pairingToken
        if (endpoints.isEmpty() || token.isBlank()) {
            publishUiState("请先扫码配对或填写服务器地址与令牌")
            return
        }
        val baseUrl = endpoints[endpointIndex % endpoints.size]
        activeEndpointUrl = baseUrl
        val wsUrl = baseUrl.replaceFirst("^http://".toRegex(), "ws://").replaceFirst("^https://".toRegex(), "wss://")
        val encodedToken = URLEncoder.encode(token, "UTF-8")
        val urlString = "$wsUrl/ws/device?token=$encodedToken&deviceId=${URLEncoder.encode(config.deviceId, "UTF-8")}"
        publishUiState("正在连接 $baseUrl ...")
        val request = Request.Builder().url(urlString).build()
        webSocket = wsClient.newWebSocket(request, object : WebSocketListener() {
            // A successful open resets the backoff, re-announces the device, pushes status and
            // starts draining any uploads queued while offline.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                wsConnected.set(true)
                reconnectDelayMs = 2_000L
                Log.i(TAG, "WS Connected: $baseUrl")
                updateNotification("监控已在线 · $baseUrl")
                sendDeviceRegister()
                sendDeviceStatus()
                uploadQueue.triggerDrain()
                publishUiState("已在线 ($baseUrl)")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleServerJson(text)
            }

            // Only inbound talk audio is handled. Bytes 1 to 4 hold a big-endian sample rate and
            // the PCM starts at offset 5; a message of 5 bytes or fewer is ignored.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val data = bytes.toByteArray()
                if (data.size > 5 && data[0] == FRAME_AUDIO_TO_DEVICE) {
                    val sr = ByteBuffer.wrap(data, 1, 4).order(ByteOrder.BIG_ENDIAN).int
                    audioEngine.playIncomingPcm(sr, data, 5, data.size - 5)
                }
            }

            // OkHttp leaves answering the server's close to the listener; without the answer
            // onClosed never comes.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            // A clean close reconnects to the same endpoint, while a failure advances
            // endpointIndex first. Both stop outbound video and audio, so the server must request
            // streaming again after reconnecting.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                wsConnected.set(false)
                streamVideoWanted = false
                audioEngine.setStreamToRemote(false)
                scheduleReconnect("连接已关闭 ($code)")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                wsConnected.set(false)
                streamVideoWanted = false
                audioEngine.setStreamToRemote(false)
                endpointIndex += 1
                scheduleReconnect("连接失败: ${t.message}")
            }
        })
    }

    /**
     * The delay shown is the one about to be used. Successive failures wait 2, 4, 8, 15, 15 s and
     * so on, because the doubling is capped at 15 s.
     */
    private fun scheduleReconnect(reason: String) {
        if (!isServiceActive.get()) return
        publishUiState("$reason · ${reconnectDelayMs / 1000}s 后重连")
        val delay = reconnectDelayMs
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(15_000L)
        mainHandler.postDelayed({ connectWebSocket() }, delay)
    }

    /**
     * Runs on the socket's thread. Malformed JSON and unknown types are ignored. Commands are
     * posted to the main thread because they touch camera and recording state.
     */
    private fun handleServerJson(raw: String) {
        val obj = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return
        }
        when (obj.optString("type")) {
            "server_ack" -> {
                val dm = obj.optJSONObject("defaultMotion")
                // The server's default motion settings apply only when the local config has motion
                // disabled and the server's block is enabled (default true). They change the
                // in-memory value only and are not saved to config.
                if (dm != null && !config.motionConfig.enabled && dm.optBoolean("enabled", true)) {
                    motionConfig = MotionConfig.fromJson(dm, motionConfig)
                }
            }
            "stream_control" -> {
                // Flags that are missing default to false, so a stream_control message that omits
                // a field turns that stream off.
                streamVideoWanted = obj.optBoolean("streamVideo", false)
                preferH264Stream = obj.optBoolean("preferH264", false)
                if (!streamVideoWanted) h264Encoder.stop()
                audioEngine.setStreamToRemote(obj.optBoolean("streamAudio", false))
                audioEngine.setRemoteTalkActive(obj.optBoolean("talkActive", false))
            }
            "request_keyframe" -> h264Encoder.requestKeyFrame()
            "set_talk_state" -> audioEngine.setRemoteTalkActive(obj.optBoolean("active", false))
            "command" -> {
                val cmd = obj.optString("command")
                val params = obj.optJSONObject("params") ?: JSONObject()
                mainHandler.post { executeRemoteCommand(cmd, params) }
            }
        }
    }

    /**
     * Runs on the main thread. Each branch answers through sendCommandResult, except take_photo,
     * which reports when its upload finishes.
     */
    private fun executeRemoteCommand(cmd: String, params: JSONObject) {
        when (cmd) {
            "take_photo" -> {
                takeRemotePhoto()
            }
            "start_recording" -> {
                // Any category string is accepted; it is sanitised only when used in file names,
                // and non-standard categories have no segment rule in checkRecordingLifecycle.
                val categoryParam = params.optString("category", "manual")
                if (activeRecording != null) {
                    sendCommandResult(cmd, true, "已在录像中")
                    return
                }
                startNewRecording(categoryParam)
                sendCommandResult(cmd, true, "开始高清录像 ($activeBestRecLabel)")
            }
            "stop_recording" -> {
                stopActiveRecording(keepRolling = false)
                sendCommandResult(cmd, true, "已停止录像，正在上传至 NAS")
            }
            "set_view_profile" -> {
                val newProf = ViewProfile.fromJson(params, viewProfile)
                viewProfile = newProf
                config.viewProfile = newProf
                sendDeviceStatus()
                publishUiState()
                sendCommandResult(cmd, true, "观看清晰度已切换为 ${newProf.width}×${newProf.height} @ ${newProf.fps}fps")
            }
            "set_motion_config" -> {
                val oldConf = motionConfig
                val newConf = MotionConfig.fromJson(params, oldConf)
                val oldMode = oldConf.recordMode
                motionConfig = newConf
                config.motionConfig = newConf
                // Turning on continuous mode starts a clip at once if none is running. Leaving
                // continuous mode stops only a continuous clip, so a motion or manual clip in
                // progress keeps running.
                if (newConf.recordMode == "continuous" && activeRecording == null) {
                    startNewRecording("continuous")
                } else if (oldMode == "continuous" && newConf.recordMode != "continuous" && currentRecCategory == "continuous") {
                    stopActiveRecording(keepRolling = false)
                }
                sendDeviceStatus()
                publishUiState()
                sendCommandResult(cmd, true, "动态检测与录制策略已生效")
            }
            "set_record_profile" -> {
                // The quality is uppercased before comparison. Only a real change triggers a
                // rebind, which also stops and uploads any clip in progress.
                val newQ = params.optString("quality", "AUTO_BEST").uppercase()
                if (newQ != recordQuality) {
                    recordQuality = newQ
                    config.recordQuality = newQ
                    if (!rebindForCommand(cmd)) return
                }
                sendCommandResult(cmd, true, "录制清晰度已切换为 $activeBestRecLabel")
            }
            "set_rotation" -> {
                // Normalises to 0..359 and then snaps to the nearest quarter turn. For example -90
                // becomes 270, 100 becomes 90 and 320 becomes 0.
                val deg = (params.optInt("degrees", 0) % 360 + 360) % 360
                val mapped = when (deg) {
                    in 45..134 -> 90
                    in 135..224 -> 180
                    in 225..314 -> 270
                    else -> 0
                }
                extraRotationDegrees = mapped
                config.extraRotationDegrees = mapped
                applyCameraTargetRotation()
                sendDeviceStatus()
                publishUiState()
                sendCommandResult(cmd, true, "源画面与录像旋转已设为 ${mapped}°")
            }
            "set_screen_dim" -> {
                // Without a "dimmed" parameter the current state is toggled.
                screenDimmed = params.optBoolean("dimmed", !screenDimmed)
                sendDeviceStatus()
                publishUiState()
                sendCommandResult(cmd, true, if (screenDimmed) "平板已进入伪熄屏省电模式" else "平板已恢复亮屏预览")
            }
            "ota_update" -> {
                val versionName = params.optString("versionName", "latest")
                val sha256 = params.optString("sha256", "")
                val lanUrl = params.optString("lanUrl", "")
                val publicUrl = params.optString("publicUrl", "")
                
                // Dim mode is left so that the update progress and any install prompt are visible.
                screenDimmed = false // Leave pseudo screen-off mode
                publishUiState("收到新版 v$versionName，正在下载更新...")
                
                // Passes the LAN and public URLs in that order, either of which may be blank. Each
                // progress callback is relayed to the server as ota_progress and shown in the UI.
                AppUpdater.downloadAndPromptInstall(
                    this,
                    listOf(lanUrl, publicUrl),
                    versionName,
                    sha256
                ) { status, progress, msg ->
                    val json = JSONObject().apply {
                        put("type", "ota_progress")
                        put("status", status)
                        put("progress", progress)
                        put("message", msg)
                    }
                    sendJson(json)
                    publishUiState(msg)
                }
                sendCommandResult(cmd, true, "平板已开始自动下载 v$versionName")
            }
            "set_torch" -> {
                // Without an "enabled" parameter the torch state is toggled. A camera with no
                // flash reports failure and forces the flag off.
                val requested = params.optBoolean("enabled", !torchEnabled)
                val camera = boundCamera
                if (camera == null || !camera.cameraInfo.hasFlashUnit()) {
                    torchEnabled = false
                    sendDeviceStatus()
                    sendCommandResult(cmd, false, "当前镜头不支持闪光灯")
                    return
                }
                camera.cameraControl.enableTorch(requested)
                torchEnabled = requested
                sendDeviceStatus()
                publishUiState()
                sendCommandResult(cmd, true, if (requested) "已打开闪光灯" else "已关闭闪光灯")
            }
            "switch_camera" -> {
                if (cameras.isEmpty()) {
                    sendCommandResult(cmd, false, "未检测到可用摄像头")
                    return
                }
                var targetId = params.optString("cameraId", "")
                // Blank or unknown ids cycle to the next camera
                if (targetId.isBlank() || cameras.none { it.id == targetId }) {
                    // An id that is not found gives index -1, so the next index is 0. With three
                    // cameras, the camera at index 2 wraps to index 0.
                    val currentIndex = cameras.indexOfFirst { it.id == currentCameraId }
                    val nextIndex = (currentIndex + 1) % cameras.size
                    targetId = cameras[nextIndex].id
                }
                currentCameraId = targetId
                if (!rebindForCommand(cmd)) return
                val label = cameras.firstOrNull { it.id == currentCameraId }?.label ?: currentCameraId
                sendCommandResult(cmd, true, "已切换镜头：$label")
            }
        }
    }

    /**
     * Rebinds the camera for a remote command. A failed bind is shown and answered as the
     * command's failure; returns whether the bind succeeded.
     */
    private fun rebindForCommand(cmd: String): Boolean {
        try {
            bindCameraUseCases()
            return true
        } catch (e: Exception) {
            publishUiState("相机初始化失败: ${e.message}")
            sendCommandResult(cmd, false, "相机初始化失败: ${e.message}")
            return false
        }
    }

    private fun applyCameraTargetRotation() {
        // 90 and 270 are swapped when mapped to Surface rotations, so an extra rotation of 90 sets
        // ROTATION_270 on the capture use cases.
        val surfaceRotation = when (extraRotationDegrees) {
            90 -> Surface.ROTATION_270
            180 -> Surface.ROTATION_180
            270 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        try {
            videoCapture?.targetRotation = surfaceRotation
        } catch (_: Exception) {}
        try {
            imageCapture?.targetRotation = surfaceRotation
        } catch (_: Exception) {}
    }

    /**
     * Writes a 17-byte big-endian header (type 1, sequence 4, timestamp 8, width 2, height 2)
     * before the JPEG. A frame is dropped rather than queued once more than 96 KiB are waiting,
     * which keeps live delay bounded.
     */
    private fun sendVideoFrameToServer(jpegBytes: ByteArray, width: Int, height: Int, tsMs: Long) {
        val socket = webSocket ?: return
        if (socket.queueSize() > 96 * 1024L) return
        val frameSize = jpegBytes.size + 17
        val payload = ByteArray(frameSize)
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buffer.put(FRAME_VIDEO)
        buffer.putInt(frameSeq.incrementAndGet())
        buffer.putLong(tsMs)
        buffer.putShort(width.toShort())
        buffer.putShort(height.toShort())
        System.arraycopy(jpegBytes, 0, payload, 17, jpegBytes.size)
        socket.send(payload.toByteString(0, frameSize))
    }

    /** H264 帧 over WebSocket：0x04 | isKey | tsLow | w | h | data（关键帧队列余量放宽 2.25 倍） */
    private fun sendH264FrameToServer(isKeyFrame: Boolean, tsMs: Long, width: Int, height: Int, data: ByteArray) {
        // Writes a 10-byte header (type 1, key flag 1, timestamp 4, width 2, height 2). Only the
        // low 32 bits of the timestamp are kept, so 0x1_0000_0005 is sent as 5. Key frames may be
        // queued up to 180 KiB, against 80 KiB for other frames.
        val socket = webSocket ?: return
        if (!wsConnected.get()) return
        val limit = if (isKeyFrame) 180 * 1024L else 80 * 1024L
        if (socket.queueSize() > limit) return
        val frameSize = data.size + 10
        val payload = ByteArray(frameSize)
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buffer.put(FRAME_H264)
        buffer.put((if (isKeyFrame) 1 else 0).toByte())
        buffer.putInt((tsMs and 0xFFFFFFFFL).toInt())
        buffer.putShort(width.toShort())
        buffer.putShort(height.toShort())
        System.arraycopy(data, 0, payload, 10, data.size)
        socket.send(payload.toByteString(0, frameSize))
    }

    /**
     * Writes a 5-byte header (type and big-endian sample rate) and then the first length bytes of
     * pcm. Audio is dropped while disconnected or once more than 128 KiB are queued.
     */
    private fun sendAudioFrameToServer(sampleRate: Int, pcm: ByteArray, length: Int) {
        val socket = webSocket ?: return
        if (!wsConnected.get() || socket.queueSize() > 128 * 1024L) return
        val payload = ByteArray(5 + length)
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buffer.put(FRAME_AUDIO_FROM_DEVICE)
        buffer.putInt(sampleRate)
        System.arraycopy(pcm, 0, payload, 5, length)
        socket.send(payload.toByteString(0, payload.size))
    }

    /**
     * Messages are dropped silently while disconnected; nothing is buffered for later.
     */
    private fun sendJson(obj: JSONObject) {
        val socket = webSocket ?: return
        if (wsConnected.get()) socket.send(obj.toString())
    }

    /**
     * registerReceiver with a null receiver returns the last sticky battery broadcast without
     * registering anything. The percentage is level*100/scale, for example 45/100 gives 45. It is
     * null when either value is missing, and charging also counts the full state.
     */
    private fun getBatteryInfo(): Pair<Int?, Boolean> {
        return try {
            val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val battery = registerReceiver(null, iFilter)
            val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            val levelPercent = if (level >= 0 && scale > 0) (level * 100 / scale) else null
            levelPercent to isCharging
        } catch (_: Exception) {
            null to false
        }
    }

    /**
     * On API 28 and up the long version code is truncated to Int. Any failure, or a null name,
     * falls back to the fixed defaults.
     */
    private fun getAppVersionInfo(): Pair<Int, String> {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
            val name = pInfo.versionName ?: "1.2.0"
            code to name
        } catch (_: Exception) {
            4 to "1.2.0"
        }
    }

    /**
     * The full announcement sent on connect and after each camera bind, including the camera list;
     * status messages leave that list out.
     */
    private fun sendDeviceRegister() {
        val (batteryLevel, isCharging) = getBatteryInfo()
        val (vCode, vName) = getAppVersionInfo()
        
        val camsArr = JSONArray()
        cameras.forEach { camsArr.put(it.toJson()) }
        val obj = JSONObject().apply {
            put("type", "device_register")
            put("name", config.deviceName)
            put("cameras", camsArr)
            put("currentCameraId", currentCameraId)
            put("bestRecordResolution", activeBestRecLabel)
            val hasTorch = boundCamera?.cameraInfo?.hasFlashUnit() == true
            put("torchSupported", hasTorch)
            put("torchEnabled", torchEnabled)
            put("recordProfile", JSONObject().put("quality", recordQuality))
            put("viewProfile", viewProfile.toJson())
            put("motionConfig", motionConfig.toJson())
            put("batteryLevel", batteryLevel)
            put("isCharging", isCharging)
            put("isRecording", activeRecording != null)
            put("recordingCategory", currentRecCategory)
            put("screenDimmed", screenDimmed)
            put("rotationDegrees", extraRotationDegrees)
            put("appVersionCode", vCode)
            put("appVersionName", vName)
        }
        sendJson(obj)
    }

    /**
     * Sent on every tick and after each state change. recordingStartedAt is JSON null when no clip
     * is active.
     */
    private fun sendDeviceStatus() {
        val (batteryLevel, isCharging) = getBatteryInfo()
        val (vCode, vName) = getAppVersionInfo()
        
        val obj = JSONObject().apply {
            put("type", "device_status")
            put("currentCameraId", currentCameraId)
            put("bestRecordResolution", activeBestRecLabel)
            val hasTorch = boundCamera?.cameraInfo?.hasFlashUnit() == true
            put("torchSupported", hasTorch)
            put("torchEnabled", torchEnabled)
            put("isRecording", activeRecording != null)
            put("recordingCategory", currentRecCategory)
            put("recordingStartedAt", if (activeRecording != null) currentRecStartedAt else JSONObject.NULL)
            put("motionDetected", lastMotionDetected)
            put("motionScore", lastMotionScore)
            put("batteryLevel", batteryLevel)
            put("isCharging", isCharging)
            put("screenDimmed", screenDimmed)
            put("rotationDegrees", extraRotationDegrees)
            put("appVersionCode", vCode)
            put("appVersionName", vName)
            put("uploadQueueSize", uploadQueue.getPendingCount())
            put("viewProfile", viewProfile.toJson())
            put("recordProfile", JSONObject().put("quality", recordQuality))
            put("motionConfig", motionConfig.toJson())
        }
        sendJson(obj)
    }

    /**
     * Sent only on motion transitions, from the analysis thread.
     */
    private fun sendMotionEvent(detected: Boolean, score: Int) {
        val obj = JSONObject().apply {
            put("type", "motion_event")
            put("detected", detected)
            put("score", score)
            put("timestamp", System.currentTimeMillis())
        }
        sendJson(obj)
    }

    /**
     * The shared reply format for remote commands; like every JSON message, it is lost if the
     * socket is down.
     */
    fun sendCommandResult(command: String, ok: Boolean, message: String) {
        val obj = JSONObject().apply {
            put("type", "command_result")
            put("command", command)
            put("ok", ok)
            put("message", message)
        }
        sendJson(obj)
    }

    /**
     * Builds the snapshot and stores it synchronously, so currentUiState is current for any
     * thread, then posts it to the listener on the main thread. Without an override, the status
     * text is derived from the active and connected flags.
     */
    private fun publishUiState(overrideStatus: String? = null) {
        val cameraLabel = cameras.firstOrNull { it.id == currentCameraId }?.label ?: "镜头 #$currentCameraId"
        val state = MonitorUiState(
            running = isServiceActive.get(),
            connected = wsConnected.get(),
            activeEndpoint = activeEndpointUrl,
            statusText = overrideStatus ?: when {
                !isServiceActive.get() -> "已停止监控"
                config.orderedEndpoints.isEmpty() || config.pairingToken.isBlank() -> "请先扫码配对或填写服务器地址与令牌"
                wsConnected.get() -> "已在线连接 ($activeEndpointUrl)"
                else -> "正在重连服务器..."
            },
            cameraLabel = cameraLabel,
            bestRecordRes = activeBestRecLabel,
            viewResText = "${viewProfile.width}×${viewProfile.height} @${viewProfile.fps}fps",
            isRecording = activeRecording != null,
            recordingCategory = currentRecCategory.orEmpty(),
            torchEnabled = torchEnabled,
            motionScore = lastMotionScore,
            motionDetected = lastMotionDetected,
            screenDimmed = screenDimmed,
            uploadQueueSize = uploadQueue.getPendingCount()
        )
        currentUiState = state
        mainHandler.post { onUiStateChanged?.invoke(state) }
    }

    /**
     * Low importance keeps the persistent notification silent.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "监控后台值守服务", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Request codes 0 and 1 keep the open and stop PendingIntents distinct. The stop action
     * returns through onStartCommand with ACTION_STOP.
     */
    private fun buildNotification(contentText: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = Intent(this, MonitorForegroundService::class.java).apply { action = ACTION_STOP }
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_cam)
            .setContentTitle("TorveRel 监控值守中")
            .setContentText(contentText)
            .setContentIntent(openIntent)
            .addAction(0, "停止监控", stopPendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Skipped once monitoring has stopped, so a late recording or socket callback cannot post the
     * notification again after stopForeground removed it.
     */
    private fun updateNotification(contentText: String) {
        if (!isServiceActive.get()) return
        try {
            val notification = buildNotification(contentText)
            getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification)
        } catch (_: Exception) {}
    }

    /**
     * First runs 1.5 s after start and then every 2 s. It drives segment rotation, status reports
     * and UI refresh, and ends by itself once the service is inactive.
     */
    private val statusTicker = object : Runnable {
        override fun run() {
            if (!isServiceActive.get()) return
            checkRecordingLifecycle()
            sendDeviceStatus()
            publishUiState()
            mainHandler.postDelayed(this, 2000L)
        }
    }

    /**
     * Calls through so LifecycleService can dispatch its lifecycle event, and returns its result
     * unchanged.
     */
    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }
}
