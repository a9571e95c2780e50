/*
 * Posts a JSON EdgeCamera built from the local IP and name to the agent's /camera endpoint with
 * bearer auth. A 2xx reply is decoded as the created camera; any other status is logged and yields
 * null.
 */
package vn.syreno.nvr.gateway

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.decodeFromString
import vn.syreno.nvr.utils.AppLogger

/** POST /camera tạo proxy cho localIp; log và trả null nếu agent trả non-2xx. */
internal class EdgeAgentClientCreateProxyRequest(
    private val ip: String,
    private val port: Int,
    private val localIp: String,
    private val token: String,
    private val name: String,
) : suspend (CoroutineScope) -> EdgeCamera? {

    override suspend fun invoke(scope: CoroutineScope): EdgeCamera? {
        val resp = EdgeAgentClient.http.post("${EdgeAgentClient.base(ip, port)}/camera") {
            // The bearer extension is a member of EdgeAgentClient, so it needs that receiver; a
            // blank token sends no Authorization header.
            with(EdgeAgentClient) { bearer(token) }
            contentType(ContentType.Application.Json)
            setBody(EdgeAgentClient.json.encodeToString(EdgeCamera.serializer(), EdgeCamera(localIp = localIp, name = name)))
        }
        // Network or JSON decoding exceptions are not caught here and reach the caller.
        return if (resp.status.isSuccess()) EdgeAgentClient.json.decodeFromString<EdgeCamera>(resp.bodyAsText())
        else {
            val code = resp.status; val body = resp.bodyAsText()
            // Only the first 160 characters of the error body are logged.
            AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", "CREATE_PROXY_FAIL", "$localIp: $code ${body.take(160)}")
            null
        }
    }
}
