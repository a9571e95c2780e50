/*
 * OTA update settings, all defaulted: OTA stays off unless enabled is set, while auto_apply
 * defaults on. Download limits, retries and polling interval are included.
 */
package vn.syreno.watchdog.model

data class OtaConfig(
    val enabled: Boolean = false,
    val base_url: String = "https://downloads.vendor.example/download",
    val manifest_url: String = "",
    val hour: Int = 2,
    val jitter_minutes: Int = 40,
    val auto_apply: Boolean = true,
    val max_download_mbps: Int = 20,
    val download_retries: Int = 5,
    val allow_registry_pull: Boolean = true,
    val poll_seconds: Long = 20
)
