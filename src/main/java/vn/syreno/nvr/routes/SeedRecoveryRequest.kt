package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

// ── Seed ──────────────────────────────────────────────────────────────────────

@Serializable
data class SeedRecoveryRequest(val code: String = "AAAAA-BBBBB-CCCCC-DDDDD")
