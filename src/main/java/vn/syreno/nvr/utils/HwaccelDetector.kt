package vn.syreno.nvr.utils

import java.io.File

/** Detect Intel QSV hardware acceleration; returns the preset name, or an empty list for software. */
object HwaccelDetector {
    private const val INTEL_VENDOR_ID = "0x8086"

    fun detectHwaccelArgs(): Any {
        val vendorFile = File("/sys/class/drm/renderD128/device/vendor")
        return if (vendorFile.exists() && vendorFile.readText().trim() == INTEL_VENDOR_ID) {
            "preset-intel-qsv-h264"
        } else emptyList<String>()
    }
}
