/*
 * Holds one file entry's path, sha256 string and mode as serializable data.
 */
package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class OtaFile(
    val path: String = "",
    val sha256: String = "",
    val mode: String = "644",
)
