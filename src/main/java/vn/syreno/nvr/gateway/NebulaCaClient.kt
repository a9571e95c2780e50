package vn.syreno.nvr.gateway

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import vn.syreno.nvr.utils.AppLogger

/**
 * Client gọi Nebula CA (signing service ở HQ) để:
 *  - Đọc health của HQ control plane.
 *  - LIST các yêu cầu ký cert đang chờ duyệt.
 *  - APPROVE một yêu cầu (theo token).
 *  - REVOKE cert của một gateway (theo overlay IP).
 * Mọi lỗi trả null/false.
 */
object NebulaCaClient {
    internal val json = Json { ignoreUnknownKeys = true }
    internal val http = HttpClient(CIO) { engine { requestTimeout = 8_000 } }

    private fun baseUrl(): String? =
        if (isConfigured()) GatewayConfig.nebulaCaUrl?.trimEnd('/') else null

    private fun HttpRequestBuilder.caAuth() {
        header(HttpHeaders.Authorization, "Bearer ${GatewayConfig.nebulaSignToken}")
    }

    fun isConfigured(): Boolean = GatewayConfig.nebulaEnabled

    /** GET /health. null nếu chưa cấu hình, lỗi hoặc HTTP không thành công. */
    suspend fun health(): NebulaHealth? {
        val u = baseUrl() ?: return null
        return try {
            val resp = http.get("$u/health") { caAuth() }
            if (!resp.status.isSuccess()) null
            else json.decodeFromString(NebulaHealth.serializer(), resp.bodyAsText())
        } catch (e: Throwable) { null }
    }

    /** GET /pending → danh sách yêu cầu đang chờ. null nếu lỗi. */
    suspend fun listPending(): List<NebulaPending>? {
        val u = baseUrl() ?: return null
        return try {
            val resp = http.get("$u/pending") { caAuth() }
            if (!resp.status.isSuccess()) null
            else json.decodeFromString(ListSerializer(NebulaPending.serializer()), resp.bodyAsText())
        } catch (e: Throwable) { null }
    }

    /** POST /approve {token}. */
    suspend fun approve(token: String): Boolean =
        post("/approve", JsonObject(mapOf("token" to JsonPrimitive(token))), "NEBULA_APPROVE_FAIL", token.take(6))

    /** POST /revoke {overlayIp}. */
    suspend fun revoke(overlayIp: String): Boolean =
        post("/revoke", JsonObject(mapOf("overlayIp" to JsonPrimitive(overlayIp))), "NEBULA_REVOKE_FAIL", overlayIp)

    private suspend fun post(path: String, body: JsonObject, failEvent: String, label: String): Boolean {
        val u = baseUrl() ?: return false
        return try {
            val resp = http.post("$u$path") {
                caAuth()
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
            if (!resp.status.isSuccess()) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", failEvent, "$label status=${resp.status}")
            }
            resp.status.isSuccess()
        } catch (e: Throwable) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", failEvent, "$label: ${e.message}")
            false
        }
    }
}
