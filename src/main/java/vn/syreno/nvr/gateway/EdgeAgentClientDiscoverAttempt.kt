/*
 * Posts an empty JSON object to the agent's discovery endpoint with a bearer token, then decodes
 * the device list from the reply envelope. Sending the request, reading the body and parsing all
 * run under the one timeout.
 */
package vn.syreno.nvr.gateway

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withTimeoutOrNull

/** Runs device discovery on the edge agent; yields null on timeout or an unsuccessful status. */
internal class EdgeAgentClientDiscoverAttempt(
    private val timeoutMs: Long,
    private val ip: String, private val port: Int,
    private val token: String,
) : suspend () -> List<EdgeDevice>? {
    override suspend fun invoke(): List<EdgeDevice>? = withTimeoutOrNull(timeoutMs) {
        val resp = EdgeAgentClient.http.post("${EdgeAgentClient.base(ip, port)}/discovery") {
            with(EdgeAgentClient) { bearer(token) }; contentType(ContentType.Application.Json)
            setBody("{}")
        }
        // The labelled return leaves only the timeout block, so a failed status becomes the same
        // null as a timeout.
        if (!resp.status.isSuccess()) return@withTimeoutOrNull null
        EdgeAgentClient.json.decodeFromString(DevicesEnvelope.serializer(), resp.bodyAsText()).devices
    }
}
