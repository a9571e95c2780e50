/*
 * Serializable update-image description; every field has a default, so missing keys decode, and
 * the source string selects registry or tarball handling.
 */
package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

@Serializable
data class OtaImage(
    val name: String = "",
    val source: String = "tarball",
    val path: String = "",
    val sha256: String = "",
    val ref: String = "",
    val tag: String = "",
    val fallback: OtaImageFallback? = null
) {
    /**
     * Exact, case-sensitive matches: any other source value leaves both flags false.
     */
    val isRegistry: Boolean get() = source == "registry"
    val isTarball: Boolean get() = source == "tarball"
}
