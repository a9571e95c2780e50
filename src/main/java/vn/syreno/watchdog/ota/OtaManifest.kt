/*
 * Models an over-the-air update manifest as a serializable data class whose fields all have
 * defaults, so a sparse JSON object still decodes.
 */
package vn.syreno.watchdog.ota

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class OtaManifest(
    val schema: Int = 0,
    val model: String = "",
    val version: String = "",
    val channel: String = "stable",
    val releaseDate: String = "",
    val expiresAt: String = "",
    val description: String = "",
    val notes: String = "",
    val minFrom: String = "",
    val minApplier: String = "",
    val requiresFreeBytes: Long = 0L,
    val risk: String = "normal",
    val autoApply: Boolean = false,
    @SerialName("package") val pkg: OtaPackageRef? = null,
    val images: List<OtaImage> = emptyList(),
    val files: List<OtaFile> = emptyList(),
    val hooks: OtaHooks = OtaHooks(),
    val healthChecks: List<OtaHealthCheck> = emptyList(),
) {
    /**
     * Re-parsed from version on every read, because a getter without a backing field stores
     * nothing.
     */
    val versionParsed: OtaVersion?
        get() = OtaVersion.parseOrNull(version)

    companion object {
        // A manifest that omits schema decodes to the default 0, which differs from this value.
        const val SUPPORTED_SCHEMA: Int = 1
        val json: Json = Json {
            // Unknown keys are skipped so manifests carrying extra fields still decode.
            ignoreUnknownKeys = true
            // Strict mode rejects non-standard JSON such as unquoted keys or strings.
            isLenient = false
            allowStructuredMapKeys = false
        }
    }
}
