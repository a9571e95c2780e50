/*
 * Serializable record of one OTA package's file name, byte size and upload time.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class OtaPackageInfo(
    val filename: String,
    val size: Long,
    val uploadedAt: String,
)
