package vn.syreno.nvr.gateway

import kotlinx.coroutines.withTimeoutOrNull

/** Creates the proxy on the edge agent; yields null when the timeout elapses. */
internal class EdgeAgentClientCreateProxyAttempt(
    private val timeoutMs: Long,
    private val ip: String, private val port: Int, private val localIp: String,
    private val token: String, private val name: String,
) : suspend () -> EdgeCamera? {
    /**
     * A non-2xx reply also yields null, so callers cannot tell timeout from rejection.
     */
    override suspend fun invoke(): EdgeCamera? =
        withTimeoutOrNull(timeoutMs, EdgeAgentClientCreateProxyRequest(ip, port, localIp, token, name))
}
