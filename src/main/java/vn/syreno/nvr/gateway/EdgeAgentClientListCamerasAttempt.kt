/*
 * Wraps one authorized GET of the agent's /cameras endpoint as a suspend function object,
 * returning the decoded camera list, or null on timeout or a non-success status.
 */
package vn.syreno.nvr.gateway

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import kotlinx.coroutines.withTimeoutOrNull

// Fetches the agent's camera list; null on timeout or a non-success status.
internal class EdgeAgentClientListCamerasAttempt(
    private val timeoutMs: Long,
    private val ip: String,
    private val port: Int,
    private val token: String,
) : suspend () -> List<EdgeCamera>? {
    override suspend fun invoke(): List<EdgeCamera>? = withTimeoutOrNull(timeoutMs) {
        val url = EdgeAgentClient.base(ip, port) + "/cameras"
        val response = EdgeAgentClient.http.get(url) { with(EdgeAgentClient) { bearer(token) } }
        // The labelled return leaves only the timeout block, so a failed status yields null like a
        // timeout does.
        if (!response.status.isSuccess()) return@withTimeoutOrNull null
        EdgeAgentClient.json.decodeFromString(
            CamerasEnvelope.serializer(),
            response.bodyAsText()
        ).cameras
    }
}
