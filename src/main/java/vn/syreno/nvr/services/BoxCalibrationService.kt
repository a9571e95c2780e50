/*
 * Stores one offset/scale calibration per slug as JSON in app settings under a prefixed key. get
 * falls back to zero offsets and unit scales when nothing usable is stored, and set overwrites the
 * stored value.
 */
package vn.syreno.nvr.services

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import vn.syreno.nvr.utils.AppLogger

/**
 * BoxCalibrationService — shift/scale cho bounding box AI mapping.
 *
 * **Storage**: AppSettingsService với key `ai_box_calib:<slug>`, value JSON.
 */
object BoxCalibrationService {
    private const val KEY_PREFIX = "ai_box_calib:"
    /**
     * Extra keys in stored JSON are ignored, so decoding does not fail on them.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Fields missing from stored JSON take these defaults.
     */
    @Serializable
    data class BoxCalibration(
        val offsetX: Double = 0.0,
        val offsetY: Double = 0.0,
        val scaleX: Double = 1.0,
        val scaleY: Double = 1.0,
    )

    fun get(slug: String): BoxCalibration {
        val raw = AppSettingsService.get("$KEY_PREFIX$slug", "")
        /**
         * Blank stored text skips parsing.
         */
        if (raw.isBlank()) return BoxCalibration()
        return try {
            json.decodeFromString<BoxCalibration>(raw)
        } catch (t: Throwable) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_CALIB", "PARSE_FAIL",
                "slug=$slug err=${t.message}")
            BoxCalibration()
        }
    }

    fun set(slug: String, calib: BoxCalibration) {
        AppSettingsService.set("$KEY_PREFIX$slug", json.encodeToString(calib))
        AppLogger.info(AppLogger.Module.SYSTEM, "BOX_CALIB", "UPDATED",
            "slug=$slug offset=(${calib.offsetX},${calib.offsetY}) scale=(${calib.scaleX},${calib.scaleY})")
    }
}
