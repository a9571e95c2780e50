package vn.syreno.nvr.gateway

import kotlinx.coroutines.withTimeoutOrNull

// Runs the health probe, giving up with null once timeoutMs has passed.
internal class EdgeAgentClientHealthAttempt(
    private val timeoutMs: Long,
    private val ip: String,
    private val port: Int,
    private val token: String,
) : suspend () -> EdgeHealth? {
    /**
     * A non-2xx status also gives null via the request, the same as a timeout.
     */
    override suspend fun invoke(): EdgeHealth? =
        withTimeoutOrNull(timeoutMs, EdgeAgentClientHealthRequest(ip, port, token))
}
