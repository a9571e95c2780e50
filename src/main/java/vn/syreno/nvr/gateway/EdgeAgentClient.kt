package vn.syreno.nvr.gateway

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import vn.syreno.nvr.utils.AppLogger

/** HTTP client tới edge agent. */
object EdgeAgentClient {

    /**
     * Unknown fields in agent responses are ignored instead of failing decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    // Timeout mặc định cho mọi request: 8s.
    internal val http = HttpClient(CIO) {
        engine { requestTimeout = 8_000 }
    }

    internal fun base(ip: String, port: Int) = "http://$ip:$port"

    internal fun HttpRequestBuilder.bearer(token: String) {
        // A blank token sends no Authorization header at all, rather than an empty "Bearer ".
        if (token.isNotBlank()) header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * Gọi [block] tối đa 2 lần; trả về kết quả non-null đầu tiên. Exception
     * được nuốt, null trả về caller nếu cả hai lần đều null hoặc lỗi.
     *
     * @param quiet true → không log khi lần cuối fail.
     */
    private suspend fun <T : Any> withRetry(
        label: String,
        quiet: Boolean = false,
        block: suspend () -> T?,
    ): T? {
        repeat(2) { attempt ->
            try {
                val r = block()
                // A null result is not an error: it triggers the second attempt silently and, if
                // repeated, yields null without any log.
                if (r != null) return r
            } catch (t: Throwable) {
                // Cancellation must propagate; swallowing it here would retry or return null after
                // the caller's coroutine was cancelled.
                if (t is CancellationException) throw t
                // Only a failure on the second (last) attempt is logged; a first-attempt exception
                // is dropped and retried.
                if (attempt == 1 && !quiet) {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", "AGENT_CALL_FAIL", "$label: ${t.message}")
                }
            }
        }
        return null
    }

    /** Health của agent. null nếu lỗi. `quiet=true` để không log khi fail. */
    suspend fun health(ip: String, port: Int, token: String, timeoutMs: Long = 4_000, quiet: Boolean = false): EdgeHealth? =
        withRetry("health $ip", quiet = quiet, block = EdgeAgentClientHealthAttempt(timeoutMs, ip, port, token))

    /** Discover thiết bị qua agent. Retry 1 lần khi fail. */
    suspend fun discover(ip: String, port: Int, token: String, timeoutMs: Long = 9_000): List<EdgeDevice>? =
        withRetry("discover $ip", block = EdgeAgentClientDiscoverAttempt(timeoutMs, ip, port, token))

    /** POST /camera → tạo proxy cho localIp. Non-2xx → null. */
    suspend fun createProxy(ip: String, port: Int, token: String, localIp: String, name: String, timeoutMs: Long = 6_000): EdgeCamera? {
        return withRetry(
            "createProxy $ip/$localIp",
            block = EdgeAgentClientCreateProxyAttempt(timeoutMs, ip, port, localIp, token, name),
        )
    }

    /** Danh sách camera trên agent. */
    suspend fun listCameras(ip: String, port: Int, token: String, timeoutMs: Long = 4_000): List<EdgeCamera>? =
        withRetry("listCameras $ip", block = EdgeAgentClientListCamerasAttempt(timeoutMs, ip, port, token))

    /** Xoá proxy của localIp. false nếu thất bại. */
    suspend fun deleteProxy(ip: String, port: Int, token: String, localIp: String, timeoutMs: Long = 5_000): Boolean {
        // Null from withRetry (both attempts null or threw) becomes false, so callers cannot
        // distinguish an agent failure from a refused delete.
        return withRetry<Boolean>(
            "deleteProxy $ip/$localIp",
            block = EdgeAgentClientDeleteProxyAttempt(timeoutMs, ip, port, localIp, token),
        ) ?: false
    }
}
