/*
 * Reads camera hardware details through the Camera2 CameraManager and turns them into CameraX
 * recording settings. inspectAllCameras walks every camera ID, sorts each by lens facing, and
 * packs flash support and up to eight recorder output sizes into CameraDescriptor values.
 * buildSelectorForCameraId maps one of those IDs back to a CameraSelector.
 * selectBestQualitySelector takes a bound camera's CameraInfo and builds an ordered
 * QualitySelector plus a display label. The object keeps no state, so each call reads the hardware
 * again.
 */
package com.torverel.app

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder

object CameraCapabilityInspector {

    /**
     * 枚举所有摄像头（前置 + 后置 + 外接），按系统返回的 ID 顺序排列
     */
    fun inspectAllCameras(context: Context): List<CameraDescriptor> {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameras = mutableListOf<CameraDescriptor>()
        // The per-facing counters last for one call. Each is raised before its label is built, so
        // the first back camera gets the main-camera label and later ones are numbered from 2.
        var backCount = 0
        var frontCount = 0
        var externalCount = 0

        // If the ID list cannot be read, the loop is skipped and an empty list is returned instead
        // of an exception.
        val cameraIds = try {
            cameraManager.cameraIdList
        } catch (e: Exception) {
            emptyArray<String>()
        }

        for (camId in cameraIds) {
            try {
                val chars = cameraManager.getCameraCharacteristics(camId)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)

                val lensFacing: String
                val label: String

                // 通过 LENS_FACING 判定摄像头类型；序号在判定时即计入
                when (facing) {
                    CameraCharacteristics.LENS_FACING_BACK -> {
                        backCount++
                        lensFacing = "back"
                        label = if (backCount == 1) "后置主摄 (#${camId})" else "后置镜头 $backCount (#${camId})"
                    }
                    CameraCharacteristics.LENS_FACING_FRONT -> {
                        frontCount++
                        lensFacing = "front"
                        label = if (frontCount == 1) "前置镜头 (#${camId})" else "前置镜头 $frontCount (#${camId})"
                    }
                    else -> {
                        // LENS_FACING_EXTERNAL 或 null 均视为外接摄像头
                        externalCount++
                        lensFacing = "external"
                        label = "外接镜头 $externalCount (#${camId})"
                    }
                }

                val hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                // These are the sizes usable by MediaRecorder, largest area first. Area is
                // computed as Long so the product cannot overflow Int, and a missing map gives an
                // empty list.
                val allSizes = map?.getOutputSizes(MediaRecorder::class.java)
                    ?.sortedByDescending { it.width.toLong() * it.height.toLong() }
                    ?: emptyList()

                val seen = mutableSetOf<String>()
                // seen.add returns false for a size already kept, so duplicates drop out, and
                // take(8) keeps the eight largest distinct sizes. For example, 3840x2160,
                // 1920x1080, 1920x1080 gives [3840x2160, 1920x1080].
                val candidates = allSizes.filter { size ->
                    val key = "${size.width}x${size.height}"
                    seen.add(key)
                }.take(8)

                val resolutions = candidates.map { "${it.width}x${it.height}" }
                // With no sizes at all, 1920x1080 is reported as best while supportedResolutions
                // stays empty.
                val bestResolution = resolutions.firstOrNull() ?: "1920x1080"

                cameras.add(
                    CameraDescriptor(
                        id = camId,
                        label = label,
                        lensFacing = lensFacing,
                        hasFlash = hasFlash,
                        bestResolution = bestResolution,
                        supportedResolutions = resolutions
                    )
                )
            } catch (e: Exception) {
                // A camera whose characteristics fail to read is left out, and the other cameras
                // are still returned.
                continue
            }
        }

        return cameras
    }

    /**
     * 根据 camera ID 构建 CameraSelector
     */
    fun buildSelectorForCameraId(cameraId: String, fallbackFacing: String = "back"): CameraSelector {
        return try {
            // The filter keeps the CameraInfo whose Camera2 ID matches. If none match, it keeps
            // the first camera facing fallbackFacing, else the first available camera, so binding
            // still has a target. Infos that Camera2CameraInfo cannot wrap count as non-matching.
            val facing = if (fallbackFacing == "front") CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            CameraSelector.Builder()
                .addCameraFilter { cameraInfos ->
                    cameraInfos.filter { camInfo ->
                        try {
                            val info = Camera2CameraInfo.from(camInfo)
                            info.cameraId == cameraId
                        } catch (e: Exception) {
                            false
                        }
                    }.ifEmpty { cameraInfos.filter { it.lensFacing == facing }.ifEmpty { cameraInfos }.take(1) }
                }
                .build()
        } catch (e: Exception) {
            // 降级到标准选择器
            if (fallbackFacing == "front") {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
        }
    }

    fun selectBestQualitySelector(cameraInfo: CameraInfo, requestedQuality: String): Pair<QualitySelector, String> {
        val caps = Recorder.getVideoCapabilities(cameraInfo)
        // Only SDR qualities are considered.
        val supported = caps.getSupportedQualities(DynamicRange.SDR)
        val name = { q: Quality ->
            when (q) {
                Quality.UHD -> "3840x2160 (4K UHD)"
                Quality.FHD -> "1920x1080 (FHD)"
                Quality.HD -> "1280x720 (HD)"
                Quality.SD -> "720x480 (SD)"
                else -> "AUTO"
            }
        }

        // Matching is case-insensitive. FHD, HD and SD start at that quality and step down, while
        // anything else, UHD included, tries the highest first. For example, "hd" gives HD, SD,
        // FHD.
        val priority = when (requestedQuality.uppercase()) {
            "FHD" -> listOf(Quality.FHD, Quality.HD, Quality.SD, Quality.UHD)
            "HD" -> listOf(Quality.HD, Quality.SD, Quality.FHD)
            "SD" -> listOf(Quality.SD, Quality.HD)
            else -> listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
        }

        // The label follows the first listed quality the camera supports, then any supported
        // quality, then HD when nothing is supported. For example, FHD requested on an HD/SD-only
        // camera gives "1280x720 (HD)".
        val target = priority.firstOrNull { supported.contains(it) }
            ?: supported.firstOrNull()
            ?: Quality.HD

        val selector = QualitySelector.fromOrderedList(
            priority,
            FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
        )

        return selector to name(target)
    }
}
