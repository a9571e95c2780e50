/*
 * Talks to a ZeroTier controller HTTP API to list a network's members, read one member's
 * authorization and assigned IPs, and mark a member authorized. Each public call first builds a
 * Cfg from GatewayConfig and returns null or false without any request when the URL, network id or
 * token is missing. All requests share one CIO client and one Json parser and carry the token in
 * the X-ZT1-Auth header. Coroutine timeouts bound each call, and failures are logged through
 * AppLogger instead of being thrown.
 */
package vn.syreno.nvr.gateway

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import vn.syreno.nvr.utils.AppLogger

/**
 * Client gọi ZeroTier controller API để:
 *  - LIST member của network.
 *  - Đọc 1 member (authorized + managed IP).
 *  - AUTHORIZE một member (flip authorized=true).
 */
object ZtControllerClient {
    /**
     * Ignoring unknown keys lets responses carry extra member fields without breaking parsing.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * The engine limits each single request to 8 seconds, separate from the outer coroutine
     * timeouts.
     */
    internal val http = HttpClient(CIO) { engine { requestTimeout = 8_000 } }

    internal data class Cfg(val url: String, val nwid: String, val token: String)

    private fun cfg(): Cfg? {
        val u = GatewayConfig.controllerUrl ?: return null
        val n = GatewayConfig.controllerNetworkId ?: return null
        val t = GatewayConfig.controllerToken
        if (t.isBlank()) return null
        return Cfg(u.trimEnd('/'), n, t)
    }

    fun isConfigured(): Boolean = cfg() != null

    internal fun HttpRequestBuilder.ztAuth(token: String) {
        header("X-ZT1-Auth", token)
    }

    /**
     * Liệt kê member của network.
     * Trả null nếu chưa cấu hình hoặc hết thời gian chờ.
     */
    suspend fun listMembers(): List<ZtMember>? {
        val c = cfg() ?: return null
        // The 12-second limit covers the whole member-listing work, and listMembers returns null
        // if that limit is exceeded.
        return withTimeoutOrNull(12_000, ZtControllerClientMembersRequest(c))
    }

    /** Đọc 1 member (authorized + managed IP). null nếu lỗi hoặc HTTP không thành công. */
    internal suspend fun getMember(c: Cfg, nodeId: String): ZtMember? {
        return try {
            val resp = http.get("${c.url}/controller/network/${c.nwid}/member/$nodeId") { ztAuth(c.token) }
            if (!resp.status.isSuccess()) null
            else {
                // A body that is not a JSON object throws here and ends in the catch, giving null.
                val o = json.parseToJsonElement(resp.bodyAsText()).jsonObject
                // authorized is true only when the field is the boolean true, so a missing or
                // non-boolean value counts as false. A missing ipAssignments array gives an empty
                // list.
                ZtMember(
                    nodeId = nodeId,
                    authorized = o["authorized"]?.jsonPrimitive?.booleanOrNull == true,
                    ipAssignments = o["ipAssignments"]?.jsonArray
                        ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that an enclosing timeout or cancel still stops the
            // caller rather than being logged as a member failure.
            throw e
        } catch (e: Throwable) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", "ZT_MEMBER_FAIL", "$nodeId: ${e.message}")
            null
        }
    }

    /** Flip authorized=true cho 1 member. */
    suspend fun authorize(nodeId: String): Boolean {
        val c = cfg() ?: return false
        // If 8 seconds pass first, the block yields null and the elvis turns it into false.
        return withTimeoutOrNull(8_000) {
            try {
                val resp = http.post("${c.url}/controller/network/${c.nwid}/member/$nodeId") {
                    ztAuth(c.token)
                    contentType(ContentType.Application.Json)
                    setBody("""{"authorized":true}""")
                }
                // A non-success status is logged here and then returned as false.
                if (!resp.status.isSuccess()) {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", "ZT_AUTHORIZE_FAIL",
                        "$nodeId status=${resp.status}")
                }
                resp.status.isSuccess()
            } catch (e: Throwable) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", "ZT_AUTHORIZE_FAIL", "$nodeId: ${e.message}")
                false
            }
        } ?: false
    }
}
