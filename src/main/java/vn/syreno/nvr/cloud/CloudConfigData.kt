package vn.syreno.nvr.cloud

/** Cloud config data class */
data class CloudConfigData(
    val domain: String,
    val port: Int,
    val username: String,
    val password: String,
    val serial: String,
    val enabled: Boolean
)
