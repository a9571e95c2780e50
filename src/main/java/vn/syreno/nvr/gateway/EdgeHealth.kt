/*
 * Models a gateway health report for kotlinx serialization, covering overlay network state,
 * certificate renewal, host resources and attached cameras.
 */
package vn.syreno.nvr.gateway

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking any field still decodes, yielding empty, zero or
 * false values.
 */
@Serializable
data class EdgeHealth(
    val status: String = "",
    val gatewayId: String = "",
    val gatewayName: String = "",
    val zerotierIp: String = "",
    val ztAddress: String = "",
    val ztJoined: Boolean = false,
    val ztOnline: Boolean = false,
    val overlayIp: String = "",
    val nebulaUp: Boolean = false,
    val certExpiry: String = "",
    val renewFails: Int = 0,
    val installer: String = "",
    val location: String = "",
    val fieldSubnet: String = "",
    val agentPort: Int = 0,
    val ramMb: Int = 0,
    val uptimeSec: Int = 0,
    val nginxOk: Boolean = false,
    val cameras: List<EdgeCamera> = emptyList(),
)
