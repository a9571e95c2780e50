/*
 * Sends one authenticated DELETE for the camera entry at the given local IP, returning true on a
 * 2xx status, false on any other status, and null if the timeout fires first.
 */
package vn.syreno.nvr.gateway

import io.ktor.client.request.delete
import io.ktor.http.isSuccess
import kotlinx.coroutines.withTimeoutOrNull

/** Deletes the proxy on the edge agent; yields null when the timeout elapses. */
internal class EdgeAgentClientDeleteProxyAttempt(
    private val timeoutMs: Long,
    private val ip: String,
    private val port: Int,
    private val localIp: String,
    private val token: String,
) : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? = withTimeoutOrNull(timeoutMs) {
        val resp = EdgeAgentClient.http.delete("${EdgeAgentClient.base(ip, port)}/camera?localIp=$localIp") {
            with(EdgeAgentClient) { bearer(token) }
        }
        // A refused delete gives false rather than null, so callers can tell a rejection from no
        // answer in time.
        resp.status.isSuccess()
    }
}
