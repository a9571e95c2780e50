/*
 * Sends one authenticated GET to the agent's health endpoint and decodes the reply, yielding null
 * for any non-2xx status.
 */
package vn.syreno.nvr.gateway

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope

internal class EdgeAgentClientHealthRequest(
    private val ip: String,
    private val port: Int,
    private val token: String,
) : suspend (CoroutineScope) -> EdgeHealth? {
    /**
     * The signature fits the block parameter of withTimeoutOrNull, so a caller can bound this
     * request with a timeout; it sets none itself.
     */
    override suspend fun invoke(scope: CoroutineScope): EdgeHealth? {
        val resp = EdgeAgentClient.http.get("${EdgeAgentClient.base(ip, port)}/health") {
            with(EdgeAgentClient) { bearer(token) }
        }
        if (!resp.status.isSuccess()) return null
        return EdgeAgentClient.json.decodeFromString(EdgeHealth.serializer(), resp.bodyAsText())
    }
}
