package vn.syreno.nvr.services

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Collections
import java.util.LinkedHashSet
import kotlinx.serialization.Serializable
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import vn.syreno.nvr.gateway.EdgeAgentClient
import vn.syreno.nvr.gateway.EdgeCamera
import vn.syreno.nvr.gateway.EdgeDevice
import vn.syreno.nvr.gateway.EdgeHealth
import vn.syreno.nvr.gateway.GatewayConfig
import vn.syreno.nvr.gateway.NebulaCaClient
import vn.syreno.nvr.gateway.NebulaPending
import vn.syreno.nvr.gateway.ZtControllerClient
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.models.Gateways
import vn.syreno.nvr.utils.AppLogger

/**
 * Gateway (edge agent) registry and a proxy for talking to an agent over the
 * overlay network.
 */
object GatewayService {

    /** A gateway counts as online when its last health report is younger than this. */
    private val ONLINE_WINDOW: Duration
        get() = Duration.ofSeconds((GatewayConfig.scanIntervalSec * 3).toLong())

    /** ZeroTier node ids authorized by this process; a new gateway reporting
     *  one of them in its first health report is stored "approved" instead of
     *  "discovered" (the entry is consumed on that first report). */
    private val pendingAutoApprove: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet<String>())

    /** Cert expiry lead time (days) at or below which an online gateway
     *  counts as degraded. */
    const val CERT_WARN_DAYS = 30L

    /** Terminal status: later health reports do not change it. */
    const val STATUS_REVOKED = "revoked"

    fun certDaysLeft(certExpiry: String?): Long? {
        if (certExpiry.isNullOrBlank()) return null
        return runCatching {
            Duration.between(Instant.now(), Instant.parse(certExpiry)).toDays()
        }.getOrNull()
    }

    /** Health classification: online / degraded (cert expiring) / offline. */
    fun healthOf(online: Boolean, certDaysLeft: Long?): String =
        when {
            !online -> "offline"
            certDaysLeft != null && certDaysLeft <= CERT_WARN_DAYS -> "degraded"
            else -> "online"
        }

    fun upsertFromHealth(ip: String, h: EdgeHealth) {
        if (h.gatewayId.isBlank()) return
        transaction {
            val existing = Gateways.selectAll().where { Gateways.id eq h.gatewayId }.firstOrNull()
            // A revoked gateway stays revoked whatever it reports.
            if (existing?.get(Gateways.status) == STATUS_REVOKED) return@transaction
            if (existing == null) {
                // Under Nebula every new gateway is approved; on the ZeroTier
                // path it stays "discovered" unless the auto-approve latch
                // holds its ZT address.
                val autoApproved = GatewayConfig.nebulaEnabled ||
                    (h.ztAddress.isNotBlank() && pendingAutoApprove.remove(h.ztAddress))
                Gateways.insert {
                    it[id] = h.gatewayId
                    it[name] = h.gatewayName.ifBlank { ip }
                    it[zerotierIp] = ip
                    it[agentPort] = if (h.agentPort > 0) h.agentPort else GatewayConfig.agentPort
                    it[status] = if (autoApproved) "approved" else "discovered"
                    it[fieldSubnet] = h.fieldSubnet.ifBlank { null }
                    it[ztAddress] = h.ztAddress.ifBlank { null }
                    it[installer] = h.installer.ifBlank { null }
                    it[location] = h.location.ifBlank { null }
                    it[certExpiry] = h.certExpiry.ifBlank { null }
                    it[renewFails] = h.renewFails
                    it[lastSeen] = LocalDateTime.now()
                }
                AppLogger.info(
                    AppLogger.Module.SYSTEM, "GATEWAY",
                    if (autoApproved) "DISCOVERED_AUTOAPPROVED" else "DISCOVERED",
                    "id=${h.gatewayId} ip=$ip name=${h.gatewayName}"
                )
            } else {
                // refresh liveness without touching status
                Gateways.update({ Gateways.id eq h.gatewayId }) {
                    it[name] = h.gatewayName.ifBlank { existing[Gateways.name] }
                    it[zerotierIp] = ip
                    if (h.agentPort > 0) it[agentPort] = h.agentPort
                    if (h.fieldSubnet.isNotBlank()) it[fieldSubnet] = h.fieldSubnet
                    if (h.ztAddress.isNotBlank()) it[ztAddress] = h.ztAddress
                    if (h.installer.isNotBlank()) it[installer] = h.installer
                    if (h.location.isNotBlank()) it[location] = h.location
                    if (h.certExpiry.isNotBlank()) it[certExpiry] = h.certExpiry
                    it[renewFails] = h.renewFails
                    it[lastSeen] = LocalDateTime.now()
                    it[updatedAt] = LocalDateTime.now()
                }
            }
        }
    }

    data class Conn(val ip: String, val port: Int, val token: String)

    fun listGateways(): List<GatewayDto> = transaction {
        val counts = Cameras.selectAll().mapNotNull { it[Cameras.gatewayId] }.groupingBy { it }.eachCount()
        Gateways.selectAll().map { g ->
            val id = g[Gateways.id]
            val ls = g[Gateways.lastSeen]
            val online = ls != null && Duration.between(ls, LocalDateTime.now()) < ONLINE_WINDOW
            val expiry = g[Gateways.certExpiry]
            val daysLeft = certDaysLeft(expiry)
            val st = g[Gateways.status]
            GatewayDto(
                id = id,
                name = g[Gateways.name],
                zerotierIp = g[Gateways.zerotierIp],
                ztAddress = g[Gateways.ztAddress],
                agentPort = g[Gateways.agentPort],
                status = st, online = online,
                fieldSubnet = g[Gateways.fieldSubnet],
                installer = g[Gateways.installer],
                location = g[Gateways.location],
                lastSeenEpoch = ls?.atZone(ZoneId.systemDefault())?.toEpochSecond(),
                cameraCount = counts[id] ?: 0,
                certExpiry = expiry, certDaysLeft = daysLeft, renewFails = g[Gateways.renewFails],
                // a revoked gateway is "revoked" regardless of liveness
                health = if (st == STATUS_REVOKED) "revoked" else healthOf(online, daysLeft)
            )
        }
    }

    fun approve(id: String): Boolean = transaction {
        val n = Gateways.update({ Gateways.id eq id }) {
            it[status] = "approved"; it[updatedAt] = LocalDateTime.now()
        }
        n > 0
    }

    @Serializable
    data class PendingMemberDto(val nodeId: String, val ipAssignments: List<String>)

    /** Whether the ZeroTier controller is configured. */
    fun controllerConfigured(): Boolean = ZtControllerClient.isConfigured()

    /** Joined but unauthorized members whose node id is not already the ZT
     *  address of a known gateway. */
    suspend fun listPending(): List<PendingMemberDto> {
        val members = ZtControllerClient.listMembers() ?: return emptyList()
        val known = transaction { Gateways.selectAll().mapNotNull { it[Gateways.ztAddress] }.toSet() }
        return members.filter { !it.authorized && it.nodeId !in known }
            .map { PendingMemberDto(it.nodeId, it.ipAssignments) }
    }

    /** Authorizes the member at the controller, then latches its node id so
     *  its first health report is auto-approved. */
    suspend fun authorizeMember(nodeId: String): Boolean {
        val ok = ZtControllerClient.authorize(nodeId)
        if (ok) {
            pendingAutoApprove.add(nodeId)
            AppLogger.info(
                AppLogger.Module.SYSTEM, "GATEWAY",
                "ZT_AUTHORIZED", "node=$nodeId"
            )
        }
        return ok
    }

    fun nebulaConfigured(): Boolean = NebulaCaClient.isConfigured()

    /** Overlay summary. With Nebula disabled it reports the ZeroTier
     *  controller state (overlay "zerotier" or "none", no pending/uptime);
     *  a missing Nebula health answer folds into reachable=false. */
    suspend fun hqStatus(): HqStatus {
        if (!GatewayConfig.nebulaEnabled) {
            val zt = ZtControllerClient.isConfigured()
            return HqStatus(configured = zt, overlay = if (zt) "zerotier" else "none",
                reachable = false, lighthouse = null, pending = 0, uptimeSec = 0)
        }
        val h = NebulaCaClient.health()
        return HqStatus(configured = true, overlay = "nebula",
            reachable = h?.ok == true, lighthouse = h?.lighthouse?.ifBlank { null },
            pending = h?.pending ?: 0, uptimeSec = h?.uptimeSec ?: 0)
    }

    suspend fun listPendingNebula(): List<NebulaPending> =
        NebulaCaClient.listPending() ?: emptyList()

    suspend fun approveNebula(token: String): Boolean {
        val ok = NebulaCaClient.approve(token)
        if (ok) AppLogger.info(
            AppLogger.Module.SYSTEM, "GATEWAY",
            "NEBULA_APPROVED", "token=${token.take(6)}.."
        )
        return ok
    }

    @Serializable
    data class HqStatus(
        val configured: Boolean,
        val overlay: String,          // "nebula" | "zerotier" | "none"
        val reachable: Boolean,
        val lighthouse: String? = null,
        val pending: Int = 0,
        val uptimeSec: Long = 0
    )

    private fun conn(id: String): Conn? = transaction {
        Gateways.selectAll().where { Gateways.id eq id }.firstOrNull()?.let { r ->
            val ip = r[Gateways.zerotierIp] ?: return@transaction null
            Conn(ip, r[Gateways.agentPort], GatewayConfig.token)
        }
    }

    suspend fun discover(id: String): List<EdgeDevice>? =
        conn(id)?.let { EdgeAgentClient.discover(it.ip, it.port, it.token) }

    suspend fun adoptableCameras(id: String): List<EdgeCamera>? =
        conn(id)?.let { EdgeAgentClient.listCameras(it.ip, it.port, it.token) }

    /**
     * Adopt a gateway LAN camera through a proxy allocated by the agent.
     * Returns the applied camera, or a failure when the gateway, the proxy or
     * the camera setup is unavailable.
     */
    suspend fun adoptCamera(
        gatewayId: String, localIp: String, user: String, pass: String, name: String
    ): Result<AppliedCamera> {
        val c = conn(gatewayId) ?: return Result.failure(IllegalStateException("Gateway not found or has no ZeroTier IP"))
        // 1) the agent allocates a proxy for the camera and reports its ports
        val proxy = EdgeAgentClient.createProxy(c.ip, c.port, c.token, localIp, name)
            ?: return Result.failure(IllegalStateException("Agent did not allocate proxy ports for $localIp"))
        // 2) lowest free numeric channel id
        val ch = transaction {
            val used = Cameras.selectAll().mapNotNull { it[Cameras.channelId]?.toIntOrNull() }.toSet()
            var n = 1; while (n in used) n++; n.toString()
        }
        val applied = CameraService.applyAndPersistFromOnvif(
            channelId = ch, host = c.ip, port = proxy.onvifPort,
            user = user, pass = pass, name = name,
            // proxy mainstream seed carrying the allocated proxy port
            mainstreamUrl = "${c.ip}:${proxy.rtspPort}",
            // gateway association + LAN IP, used for reporting/delete
            gatewayId = gatewayId, localIp = localIp,
            rtspPort = proxy.rtspPort
        ).getOrElse { return Result.failure(it) }
        // PTZ detection is best-effort
        runCatching { CameraService.autoDetectPtz(applied.slug, c.ip, proxy.onvifPort, user, pass) }

        AppLogger.info(
            AppLogger.Module.CAMERA, "GATEWAY",
            "ADOPT_CAMERA",
            "gateway=$gatewayId local=$localIp onvif=${proxy.onvifPort} rtsp=${proxy.rtspPort} slug=${applied.slug}"
        )
        return Result.success(applied)
    }

    fun adoptedCameras(id: String): List<AdoptedCameraDto> = transaction {
        Cameras.selectAll().where { Cameras.gatewayId eq id }.map {
            AdoptedCameraDto(it[Cameras.slug], it[Cameras.displayName], it[Cameras.localIp],
                it[Cameras.channelId], it[Cameras.ptzEnabled], it[Cameras.ptzMode])
        }
    }

    suspend fun removeCamera(gatewayId: String, slug: String): DeleteResult? {
        val localIp = transaction {
            Cameras.selectAll().where { (Cameras.slug eq slug) and (Cameras.gatewayId eq gatewayId) }
                .firstOrNull()?.get(Cameras.localIp)
        } ?: return null
        conn(gatewayId)?.let { c ->
            // Tear down the proxy; best-effort, the camera is removed either way.
            if (localIp.isNotBlank()) {
                runCatching { EdgeAgentClient.deleteProxy(c.ip, c.port, c.token, localIp) }
            }
        }
        val ok = CameraService.removeAndPersist(slug).isSuccess
        AppLogger.info(
            AppLogger.Module.CAMERA, "GATEWAY",
            "DELETE_CAMERA",
            "gateway=$gatewayId slug=$slug local=$localIp ok=$ok"
        )
        return DeleteResult(deleted = ok, camerasRemoved = if (ok) 1 else 0)
    }

    /**
     * Delete a gateway.
     */
    suspend fun deleteGateway(id: String): DeleteResult? {
        val exists = transaction {
            Gateways.selectAll().where { Gateways.id eq id }.firstOrNull() != null
        }
        if (!exists) return null

        // remove the gateway's cameras and their proxies first
        val removed = cascadeRemoveCameras(id)

        transaction { Gateways.deleteWhere { Gateways.id eq id } }
        AppLogger.info(
            AppLogger.Module.SYSTEM, "GATEWAY",
            "DELETED",
            "id=$id camerasRemoved=$removed"
        )
        return DeleteResult(deleted = true, camerasRemoved = removed)
    }

    /**
     * Revoke a gateway: revokes its Nebula cert at HQ when the CA is
     * configured, removes its cameras and marks the row "revoked" (the row
     * stays).
     */
    suspend fun revokeGateway(id: String): DeleteResult? {
        val overlayIp = transaction {
            Gateways.selectAll().where { Gateways.id eq id }.firstOrNull()?.get(Gateways.zerotierIp)
        } ?: return null
        var hqRevoked = false
        if (NebulaCaClient.isConfigured() && overlayIp.isNotBlank()) {
            hqRevoked = NebulaCaClient.revoke(overlayIp)
        }
        val removed = cascadeRemoveCameras(id)
        transaction {
            Gateways.update({ Gateways.id eq id }) {
                it[status] = STATUS_REVOKED; it[updatedAt] = LocalDateTime.now()
            }
        }
        AppLogger.warn(
            AppLogger.Module.SYSTEM, "GATEWAY",
            "REVOKED", "id=$id overlayIp=$overlayIp hqRevoked=$hqRevoked camerasRemoved=$removed"
        )
        return DeleteResult(deleted = true, camerasRemoved = removed)
    }

    /** Shared by deleteGateway and revokeGateway: best-effort per camera
     *  (proxy teardown, then removal); one camera's failure does not stop
     *  the rest. Returns the number of cameras removed. */
    private suspend fun cascadeRemoveCameras(id: String): Int {
        val cams = transaction {
            Cameras.selectAll().where { Cameras.gatewayId eq id }
                .map { it[Cameras.slug] to it[Cameras.localIp] }
        }
        val c = conn(id)
        var n = 0
        for ((cslug, lip) in cams) {
            if (c != null && !lip.isNullOrBlank())
                runCatching { EdgeAgentClient.deleteProxy(c.ip, c.port, c.token, lip) }
            val r = CameraService.removeAndPersist(cslug)
            if (r.isSuccess) n++
            r.exceptionOrNull()?.let {
                AppLogger.warn(
                    AppLogger.Module.CAMERA, "GATEWAY",
                    "DELETE_CAM_FAIL", "slug=$cslug: ${it.message}"
                )
            }
        }
        return n
    }

    @Serializable
    data class DeleteResult(val deleted: Boolean, val camerasRemoved: Int)

    @Serializable
    data class AdoptedCameraDto(
        val slug: String, val name: String, val localIp: String?, val channelId: String?,
        val ptzEnabled: Boolean = false, val ptzMode: String? = null
    )
}
