package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
private data class PushObject(val name: String = "", val score: Double? = null)
