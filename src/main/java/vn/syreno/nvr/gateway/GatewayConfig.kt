/*
 * Reads gateway settings from environment variables on each access, with nothing cached. Each
 * secret comes from its mounted file, trimmed, if present, else from an environment variable, else
 * empty.
 */
package vn.syreno.nvr.gateway

import java.io.File

object GatewayConfig {
    /**
     * Unset or non-numeric values fall back to the default.
     */
    val agentPort: Int get() = System.getenv("EDGE_AGENT_PORT")?.toIntOrNull() ?: 9797
    /**
     * Blank values read as null, like unset ones.
     */
    val scanSubnet: String? get() = System.getenv("ZT_SCAN_SUBNET")?.takeIf { it.isNotBlank() }
    val scanIntervalSec: Long get() = System.getenv("GATEWAY_SCAN_INTERVAL_SEC")?.toLongOrNull() ?: 30
    val token: String get() = File("/run/secrets/edge_agent_token")
        .let { if (it.exists()) it.readText().trim() else System.getenv("EDGE_AGENT_TOKEN") ?: "" }

    val controllerUrl: String? get() = System.getenv("ZT_CONTROLLER_URL")?.takeIf { it.isNotBlank() }
    val controllerNetworkId: String? get() = System.getenv("ZT_NETWORK_ID")?.takeIf { it.isNotBlank() }
    val controllerToken: String get() = File("/run/secrets/zt_controller_token")
        .let { if (it.exists()) it.readText().trim() else System.getenv("ZT_CONTROLLER_TOKEN") ?: "" }

    val nebulaCaUrl: String? get() = System.getenv("NEBULA_CA_URL")?.takeIf { it.isNotBlank() }
    val nebulaOverlaySubnet: String? get() = System.getenv("NEBULA_OVERLAY_SUBNET")?.takeIf { it.isNotBlank() }
    val nebulaSignToken: String get() = File("/run/secrets/nebula_sign_token")
        .let { if (it.exists()) it.readText().trim() else System.getenv("NEBULA_SIGN_TOKEN") ?: "" }
    /**
     * Requires both a CA URL and a non-blank sign token.
     */
    val nebulaEnabled: Boolean get() = nebulaCaUrl != null && nebulaSignToken.isNotBlank()

    /**
     * With Nebula enabled, returns the overlay subnet, null if unset, even when a scan subnet
     * exists.
     */
    val activeScanSubnet: String? get() =
        if (nebulaEnabled) nebulaOverlaySubnet else scanSubnet
}
