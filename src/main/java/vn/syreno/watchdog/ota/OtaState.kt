package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

/**
 * Persistent OTA state.
 *
 *   installedVersion  The OS version this device is at.
 *   floorVersion      Version floor used for anti-rollback.
 *   lastEtag          ETag of the last manifest.
 *   committedImages   image -> committed artifact hash.
 *   lastResult        Outcome token of the most recent check/apply.
 */
@Serializable
data class OtaState(
    val installedVersion: String = "",
    val floorVersion: String = "",
    val lastCheckedAt: String = "",
    val lastEtag: String = "",
    val outcome: String = "",
    val updatedAt: String = "",
    val committedImages: Map<String, String> = emptyMap(),
    val history: List<OtaHistoryEntry> = emptyList(),
) {
    val installedParsed: OtaVersion? get() = OtaVersion.parseOrNull(installedVersion)
    val floorParsed: OtaVersion? get() = OtaVersion.parseOrNull(floorVersion)

    companion object {
        const val HISTORY_LIMIT = 20
    }
}
