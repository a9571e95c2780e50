package vn.syreno.nvr.services

import kotlinx.serialization.Serializable

@Serializable
data class GatewayDto(
    val id: String,
    val name: String,
    val zerotierIp: String?,
    val ztAddress: String?,
    val agentPort: Int,
    val status: String,
    val online: Boolean,
    val fieldSubnet: String?,
    val installer: String?,
    val location: String?,
    val lastSeenEpoch: Long?,
    val cameraCount: Int,
    // Cert health fields are optional; missing ones fall back to the defaults below.
    val certExpiry: String? = null,
    val certDaysLeft: Long? = null,
    val renewFails: Int = 0,
    val health: String = "offline",
)
