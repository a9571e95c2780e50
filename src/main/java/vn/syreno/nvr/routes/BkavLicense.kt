package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * Bkav license object; carries a single `label` string, empty when absent.
 */
@Serializable
data class BkavLicense(val label: String = "")
