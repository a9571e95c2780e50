/*
 * Holds the fixed device identity, version strings, channel count and placeholder storage and
 * memory sizes as compile-time constants, so callers read them without any setup.
 */
package vn.syreno.nvr.cloud

// Device identification and placeholder storage/memory values.
object DeviceConstants {
    const val MANUFACTURER: String = "Examplecorp"
    const val MODEL: String = "NVR"
    const val PRODUCT_NUMBER: String = "NVR-01"

    const val FIRMWARE_VERSION = "1.0.3.2"
    const val WEB_VERSION = "1.0.0"
    const val NUMBER_OF_CHANNEL = 16

    // Placeholder storage values
    const val PLACEHOLDER_STORAGE_TOTAL_MB = 1024L
    /**
     * 512 free plus 512 used gives the 1024 MB total. Memory splits the same way, 256 plus 256 of
     * 512.
     */
    const val PLACEHOLDER_STORAGE_FREE_MB = 512L
    const val PLACEHOLDER_STORAGE_USED_MB = 512L

    // Placeholder memory values
    const val PLACEHOLDER_MEMORY_TOTAL_MB = 512L
    const val PLACEHOLDER_MEMORY_FREE_MB = 256L
    const val PLACEHOLDER_MEMORY_USED_MB = 256L
}
