/*
 * Serializable value that holds a single URL string, which defaults when absent.
 */
package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

@Serializable
data class OtaPackageRef(
    val url: String = ""
)
