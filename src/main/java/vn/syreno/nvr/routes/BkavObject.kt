package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * One detected object in `extras.objects`:
 *   type       — object type, empty when absent
 *   confidence — optional score
 *   locations  — bbox in pixels x, y, w, h; empty when absent
 *   license    — optional plate, see [BkavLicense]
 */
@Serializable
data class BkavObject(
    val type: String = "",
    val confidence: Double? = null,
    val locations: List<Double> = emptyList(),
    val license: BkavLicense? = null,
)
