/*
 * Serializable detected object; both fields have defaults, so JSON may omit either.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class PushObject(val name: String = "", val score: Double? = null)
