/*
 * Immutable record of one probed device's address, port, HTTPS flag and descriptive text fields.
 */
package vn.syreno.nvr.routes

data class OnvifProbeResult(
    val ip: String,
    val port: Int,
    val https: Boolean,
    val name: String,
    val hardware: String,
    val manufacturer: String,
    val location: String
)
