/*
 * Scans a pairing QR code with the back camera and returns its text to the caller as a result
 * extra. onCreate builds the layout in code and starts the scanner. The camera provider binds only
 * an image analysis use case, and its frames run one at a time on a background thread through
 * analyzeQr. Each frame's luminance plane is packed into a tight buffer, shown as a small preview
 * and decoded by ZXing, which is limited to QR codes. An atomic flag lets only the first
 * successful decode set the result and finish, and onDestroy unbinds the camera and stops the
 * analysis thread.
 */
package com.torverel.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class QrScanActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra key under which the decoded QR text is returned with RESULT_OK.
         */
        const val EXTRA_QR_RESULT = "qr_result"
    }

    private lateinit var previewIv: ImageView
    private var provider: ProcessCameraProvider? = null
    /**
     * A single thread analyzes frames one at a time, so the shared reader is never used by two
     * frames at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set once by compareAndSet when a code is decoded; later frames return early, so setResult
     * and finish run only once.
     */
    private val found = AtomicBoolean(false)
    /**
     * One reader is reused across frames, and the QR_CODE-only hint stops it from trying other
     * barcode formats.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        previewIv = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // The preview fills the screen.
        root.addView(previewIv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(TextView(this).apply {
            text = "请对准网页端「接入/APK」页的配对二维码"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#AA090D16"))
            setPadding(28, 18, 28, 18)
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = 80 })
        root.addView(Button(this).apply {
            text = "取消"
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = 80 })
        setContentView(root)
        startScanner()
    }

    private fun startScanner() {
        // The provider arrives asynchronously, and the listener runs on the main executor because
        // bindToLifecycle must be called there.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                provider = providerFuture.get()
                // Clears any earlier bindings before the analysis use case is bound.
                provider?.unbindAll()
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(executor) { image -> analyzeQr(image) }
                provider?.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
            } catch (_: Exception) {
                // If getting or binding the camera fails, the screen closes without setting a
                // result, so the caller sees a cancelled outcome.
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun analyzeQr(image: ImageProxy) {
        try {
            if (found.get()) return
            val plane = image.planes[0]
            val buf = plane.buffer
            // Rewinds before and after the copy, so the buffer position is left at the start for
            // any later reader of the same image.
            buf.rewind()
            val total = buf.remaining()
            val lumaRaw = ByteArray(total)
            buf.get(lumaRaw)
            buf.rewind()
            val w = image.width
            val h = image.height
            val rowStride = plane.rowStride
            // Rows may be padded. For example, with width 640 and rowStride 704, each row's first
            // 640 bytes are copied from offset row*704 to offset row*640, dropping the 64 padding
            // bytes.
            val luma = if (rowStride == w) lumaRaw else {
                ByteArray(w * h).also { compact ->
                    for (row in 0 until h) {
                        val srcOff = row * rowStride
                        // A row whose w bytes would run past the copied data is skipped and stays
                        // zero, so the copy never reads out of bounds.
                        if (srcOff + w <= total) {
                            System.arraycopy(lumaRaw, srcOff, compact, row * w, w)
                        }
                    }
                }
            }
            // Show low-res preview so user can see they're aimed at QR.
            val frame = ImageFrameProcessor.encodeFrame(image, 480, 360, 60, true)
            // The bitmap is set on the UI thread because views may only be changed there.
            frame?.previewBitmap?.let { bmp ->
                runOnUiThread { previewIv.setImageBitmap(bmp) }
            }
            // Wraps the packed luma as a full-frame, unmirrored crop that starts at 0,0.
            val source = PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false)
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            // A frame with no code, or any other decode error, yields null; reset clears the
            // reader's state before the next frame in either case.
            val result: Result? = try {
                reader.decodeWithState(bitmap)
            } catch (_: Exception) {
                null
            } finally {
                reader.reset()
            }
            // Blank text is ignored, and compareAndSet lets only one frame win even if two decode
            // before finish runs.
            if (result != null && result.text.isNotBlank() && found.compareAndSet(false, true)) {
                runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_QR_RESULT, result.text))
                    finish()
                }
            }
        } catch (_: Exception) {
            // ignore single frame failures
        } finally {
            // Every frame is closed, even on early return or error, so ImageAnalysis can deliver
            // the next one.
            image.close()
        }
    }

    override fun onDestroy() {
        // Unbinding may throw during teardown; the error is ignored so the executor is still shut
        // down.
        try { provider?.unbindAll() } catch (_: Exception) {}
        executor.shutdownNow()
        super.onDestroy()
    }
}
