/*
 * Hosts the monitoring screen. It edits pairing settings held by MonitorConfig, starts and stops
 * MonitorForegroundService through action intents, and renders the service's MonitorUiState.
 * Preview and state callbacks are attached to the service's shared fields in onStart and cleared
 * in onStop. While started, the activity also redraws a dim-overlay clock. Starting the monitor
 * always passes through a permission check, and may wait for the permission dialog's result before
 * the service is launched.
 */
package com.torverel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any view is filled, so every listener and launcher callback can
     * read it.
     */
    private lateinit var config: MonitorConfig

    private lateinit var tvConnBadge: TextView
    private lateinit var ivPreview: ImageView
    private lateinit var tvPreviewHint: TextView
    private lateinit var tvHudOverlay: TextView
    private lateinit var btnToggleMonitor: Button
    private lateinit var btnScanQr: Button
    private lateinit var btnDimMode: Button
    private lateinit var btnBatteryOpt: Button

    private lateinit var etDeviceName: EditText
    private lateinit var etLanUrl: EditText
    private lateinit var etPublicUrl: EditText
    private lateinit var etToken: EditText
    private lateinit var cbAutoBoot: CheckBox
    private lateinit var btnSaveConfig: Button
    private lateinit var tvStatusDetail: TextView

    private lateinit var dimOverlay: FrameLayout
    private lateinit var tvDimClock: TextView
    private lateinit var tvDimStatus: TextView

    /**
     * Time of the last single tap on the dim overlay, used to detect a double tap.
     */
    private var lastDimTapAt = 0L
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 10 s for as long as the activity is started, so the displayed minute
     * can lag by up to 10 s.
     */
    private val clockTicker = object : Runnable {
        override fun run() {
            if (dimOverlay.visibility == View.VISIBLE) {
                tvDimClock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            }
            clockHandler.postDelayed(this, 10_000)
        }
    }

    /**
     * The result map holds only the permissions asked for in that launch, so hasPerm covers those
     * not requested. After a camera-only request from the scan button, the mic state is read from
     * hasPerm. The service starts only if a start was pending, and the notification permission is
     * never required for it.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val cam = grants[Manifest.permission.CAMERA] == true || hasPerm(Manifest.permission.CAMERA)
        val mic = grants[Manifest.permission.RECORD_AUDIO] == true || hasPerm(Manifest.permission.RECORD_AUDIO)
        if (cam && mic) {
            if (pendingStartAfterPerm) {
                pendingStartAfterPerm = false
                startMonitorService()
            }
        } else {
            pendingStartAfterPerm = false
            Toast.makeText(this, "需要相机和麦克风权限才能运行监控与远程语音通话", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Set only by ensurePermissionsAndStart, so a camera grant from the scan button starts
     * nothing.
     */
    private var pendingStartAfterPerm = false

    /**
     * A cancelled scan or a result without the qr_result extra is ignored silently. A payload
     * accepted by applyPairingJson refreshes the inputs and goes straight to the permission check
     * and start.
     */
    private val qrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val payload = result.data?.getStringExtra(QrScanActivity.EXTRA_QR_RESULT) ?: return@registerForActivityResult
            if (config.applyPairingJson(payload)) {
                loadConfigToInputs()
                Toast.makeText(this, "扫码配对成功，正在启动监控！", Toast.LENGTH_SHORT).show()
                ensurePermissionsAndStart()
            } else {
                Toast.makeText(this, "二维码格式无效，请扫描网页端「接入/APK」配对二维码", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake whenever this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        // Must come before loadConfigToInputs, which reads the config into the freshly bound
        // views.
        config = MonitorConfig(this)
        bindViews()
        loadConfigToInputs()
        bindListeners()
    }

    override fun onStart() {
        super.onStart()
        // Frames are dropped while the dim overlay is up, so the hidden preview is not redrawn.
        MonitorForegroundService.onPreviewFrame = { bmp ->
            if (!isFinishing && dimOverlay.visibility != View.VISIBLE) {
                ivPreview.setImageBitmap(bmp)
                tvPreviewHint.visibility = View.GONE
            }
        }
        MonitorForegroundService.onUiStateChanged = { st -> renderUiState(st) }
        // Renders the current state at once, since the callback fires only on the next change.
        renderUiState(MonitorForegroundService.currentUiState)
        clockHandler.post(clockTicker)
    }

    override fun onStop() {
        super.onStop()
        // Clearing both callbacks leaves the service's shared fields without a reference to this
        // stopped activity.
        MonitorForegroundService.onPreviewFrame = null
        MonitorForegroundService.onUiStateChanged = null
        clockHandler.removeCallbacks(clockTicker)
    }

    private fun bindViews() {
        tvConnBadge = findViewById(R.id.tvConnBadge)
        ivPreview = findViewById(R.id.ivPreview)
        tvPreviewHint = findViewById(R.id.tvPreviewHint)
        tvHudOverlay = findViewById(R.id.tvHudOverlay)
        btnToggleMonitor = findViewById(R.id.btnToggleMonitor)
        btnScanQr = findViewById(R.id.btnScanQr)
        btnDimMode = findViewById(R.id.btnDimMode)
        btnBatteryOpt = findViewById(R.id.btnBatteryOpt)

        etDeviceName = findViewById(R.id.etDeviceName)
        etLanUrl = findViewById(R.id.etLanUrl)
        etPublicUrl = findViewById(R.id.etPublicUrl)
        etToken = findViewById(R.id.etToken)
        cbAutoBoot = findViewById(R.id.cbAutoBoot)
        btnSaveConfig = findViewById(R.id.btnSaveConfig)
        tvStatusDetail = findViewById(R.id.tvStatusDetail)

        dimOverlay = findViewById(R.id.dimOverlay)
        tvDimClock = findViewById(R.id.tvDimClock)
        tvDimStatus = findViewById(R.id.tvDimStatus)
    }

    private fun loadConfigToInputs() {
        etDeviceName.setText(config.deviceName)
        etLanUrl.setText(config.lanUrl)
        etPublicUrl.setText(config.publicUrl)
        etToken.setText(config.pairingToken)
        cbAutoBoot.isChecked = config.autoStartOnBoot
    }

    private fun saveInputsToConfig() {
        // A blank device name keeps the stored one, while blank URLs and token are stored as
        // blank.
        config.deviceName = etDeviceName.text.toString().ifBlank { config.deviceName }
        config.lanUrl = etLanUrl.text.toString()
        config.publicUrl = etPublicUrl.text.toString()
        config.pairingToken = etToken.text.toString()
        config.autoStartOnBoot = cbAutoBoot.isChecked
    }

    private fun bindListeners() {
        btnSaveConfig.setOnClickListener {
            saveInputsToConfig()
            Toast.makeText(this, "配置已保存", Toast.LENGTH_SHORT).show()
        }

        btnToggleMonitor.setOnClickListener {
            // Reads the running flag from the service's shared state, not from the button label.
            val running = MonitorForegroundService.currentUiState.running
            if (running) {
                val stopIntent = Intent(this, MonitorForegroundService::class.java).apply {
                    action = MonitorForegroundService.ACTION_STOP
                }
                startService(stopIntent)
                tvPreviewHint.visibility = View.VISIBLE
            } else {
                // Saves first so the check below sees what is typed, not the last stored values.
                saveInputsToConfig()
                // A start needs at least one endpoint and a non-blank token.
                if (config.orderedEndpoints.isEmpty() || config.pairingToken.isBlank()) {
                    Toast.makeText(this, "请先扫码配对，或填写服务器地址和配对令牌", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                ensurePermissionsAndStart()
            }
        }

        btnScanQr.setOnClickListener {
            if (!hasPerm(Manifest.permission.CAMERA)) {
                permLauncher.launch(arrayOf(Manifest.permission.CAMERA))
                return@setOnClickListener
            }
            // Sends a stop to a running monitor, then opens the scanner without waiting for the
            // stop.
            if (MonitorForegroundService.currentUiState.running) {
                startService(Intent(this, MonitorForegroundService::class.java).apply {
                    action = MonitorForegroundService.ACTION_STOP
                })
            }
            qrLauncher.launch(Intent(this, QrScanActivity::class.java))
        }

        btnDimMode.setOnClickListener {
            applyScreenDim(true)
            // Also tells a live service, so the screenDimmed flag in its next state agrees and
            // renderUiState does not undo the dim.
            MonitorForegroundService.instance?.setScreenDimmedLocal(true)
        }

        dimOverlay.setOnClickListener {
            val now = System.currentTimeMillis()
            // The exit needs two taps within 450 ms. Taps at 1000 and 1300 ms exit, while taps at
            // 1000 and 1600 ms make the second tap a new first tap.
            if (now - lastDimTapAt < 450) {
                applyScreenDim(false)
                MonitorForegroundService.instance?.setScreenDimmedLocal(false)
            } else {
                lastDimTapAt = now
                Toast.makeText(this, "再点一次退出黑屏值守", Toast.LENGTH_SHORT).show()
            }
        }

        btnBatteryOpt.setOnClickListener { requestIgnoreBatteryOptimization() }
    }

    private fun applyScreenDim(dim: Boolean) {
        dimOverlay.visibility = if (dim) View.VISIBLE else View.GONE
        val params = window.attributes
        // A brightness of 0.01 nearly blanks the panel, and BRIGHTNESS_OVERRIDE_NONE hands
        // brightness back to the system setting.
        params.screenBrightness = if (dim) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = params
        if (dim) {
            // Sets the clock at once, because the ticker may not fire for up to 10 s.
            tvDimClock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        }
    }

    private fun renderUiState(st: MonitorUiState) {
        btnToggleMonitor.text = if (st.running) "停止监控" else "启动监控"
        btnToggleMonitor.backgroundTintList = ColorStateList.valueOf(
            Color.parseColor(if (st.running) "#EF4444" else "#38BDF8"),
        )
        btnToggleMonitor.setTextColor(Color.parseColor(if (st.running) "#FFFFFF" else "#090D16"))

        // Three states: not running, running and connected, or running but reconnecting.
        tvConnBadge.text = when {
            !st.running -> "未启动"
            st.connected -> "在线直连"
            else -> "重连中"
        }
        tvConnBadge.setTextColor(
            Color.parseColor(
                when {
                    !st.running -> "#94A3B8"
                    st.connected -> "#4ADE80"
                    else -> "#FBBF24"
                },
            ),
        )

        if (st.running) {
            tvHudOverlay.visibility = View.VISIBLE
            // The HUD text has three lines: recording and torch markers with the camera label,
            // then resolutions, then motion score and upload queue size.
            val rec = if (st.isRecording) "🔴 录像中(${st.recordingCategory}) · " else ""
            val torch = if (st.torchEnabled) "🔦 " else ""
            tvHudOverlay.text =
                "$rec$torch${st.cameraLabel}" +
                "\n最佳录制: ${st.bestRecordRes} | 观看: ${st.viewResText}" +
                "\n动态值: ${st.motionScore}% | 待传NAS: ${st.uploadQueueSize}"
            tvDimStatus.text = if (st.isRecording) "🔴 正在高清录像 · 双击唤醒" else "监控值守在线 · 双击唤醒"
        } else {
            tvHudOverlay.visibility = View.GONE
            tvPreviewHint.visibility = View.VISIBLE
        }

        tvStatusDetail.text = "状态：${st.statusText}"

        // Each render re-applies the service's dim flag, so that state wins over a dim made only
        // locally.
        applyScreenDim(st.screenDimmed)
    }

    private fun hasPerm(p: String): Boolean =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    private fun ensurePermissionsAndStart() {
        val need = mutableListOf<String>()
        if (!hasPerm(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA)
        if (!hasPerm(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS exists only from API 33, so older devices never ask for it.
        if (Build.VERSION.SDK_INT >= 33 &&
            !hasPerm(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            need.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (need.isNotEmpty()) {
            // Sets the flag before launching, so the result callback knows to start the service.
            pendingStartAfterPerm = true
            permLauncher.launch(need.toTypedArray())
            return
        }
        startMonitorService()
    }

    private fun startMonitorService() {
        val intent = Intent(this, MonitorForegroundService::class.java).apply {
            action = MonitorForegroundService.ACTION_START
        }
        // Uses the foreground-start path, which requires the service to call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun requestIgnoreBatteryOptimization() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // An app already exempt only gets a confirmation toast.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                Toast.makeText(this, "已加入电池优化白名单，后台值守更稳定", Toast.LENGTH_SHORT).show()
                return
            }
            // Asks directly for this package's exemption, using a package URI built from
            // packageName.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            })
        } catch (_: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {}
        }
    }
}
