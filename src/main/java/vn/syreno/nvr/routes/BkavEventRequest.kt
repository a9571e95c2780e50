package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

// ── Request / response models ─────────────────────────────────────────────────

@Serializable
data class BkavEventRequest(
    val uuid: String = "",
    val type: String = "",
    val time: String = "",
    val extras: BkavExtras = BkavExtras(),
    val tags: BkavTags = BkavTags(),
)
