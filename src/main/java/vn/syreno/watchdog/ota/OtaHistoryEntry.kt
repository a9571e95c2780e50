package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

/** Một dòng lịch sử cài đặt trong state.json. */
@Serializable
data class OtaHistoryEntry(
    val at: String,
    val fromVersion: String,
    val toVersion: String,
    val outcome: String,
    val detail: String,
)
