/*
 * Serializable zone record with a single name field, which takes its default when decoded input
 * omits it.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable private data class BkavZone(
    val name: String = ""
)
