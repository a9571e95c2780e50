/*
 * Answers a POST whose JSON body lists camera ids, reporting for each id whether a camera row has
 * that channel id and whether it is online. The body is read and logged, the caller's IP is
 * rate-limited, the JSON is parsed, the connection is recorded, and then the result is built in
 * request order.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.routing.RoutingContext
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.IntegrationService
import vn.syreno.nvr.services.StreamOnlineTracker

/**
 * Lấy trạng thái online/offline của một danh sách camera_id.
 *
 * Request: POST (body JSON)
 * {
 *   "camera_ids": ["cam001", "cam002"]
 * }
 *
 * Response: 200 OK, danh sách trạng thái theo từng camera_id
 *
 * Lỗi:
 * - 400 BAD_REQUEST          : body không phải JSON hợp lệ
 * - 429 TOO_MANY_REQUESTS    : vượt giới hạn tần suất từ cùng source IP
 * - 500 INTERNAL_ERROR       : lỗi hệ thống
 */
internal class IntegrationRoutingCameraStatusHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val endpoint = "/api/getcamerastatus"
            // The body is read once, up front, so the raw text is logged even when rate limiting
            // or parsing later rejects the request.
            val raw = call.receiveText()
            logReq(call, endpoint, raw)
            try {
                val ip = call.integrationClientIp()
                // A non-null result means this IP is over its limit, and that value is sent as the
                // Retry-After header with the 429.
                IntegrationService.RateLimiter.check(ip)?.let { retryAfter ->
                    call.response.headers.append(HttpHeaders.RetryAfter, retryAfter.toString())
                    respondError(call, endpoint, HttpStatusCode.TooManyRequests, "TOO_MANY_REQUESTS",
                        "Quá nhiều yêu cầu, thử lại sau.")
                    return
                }
                val req = try {
                    auditJson.decodeFromString<StatusRequest>(raw)
                } catch (_: Exception) {
                    respondError(call, endpoint, HttpStatusCode.BadRequest, "BAD_REQUEST", "Yêu cầu không hợp lệ.")
                    return
                }
                // Only requests that pass both the rate limit and parsing are recorded as
                // connections.
                IntegrationService.touchConnection(ip, endpoint)

                // All channel ids are loaded into a set once, so each requested id is a set
                // lookup, and rows with a null channelId are dropped.
                val existingIds = transaction {
                    Cameras.selectAll().mapNotNull { it[Cameras.channelId] }.toSet()
                }
                // Order and duplicates follow the request. For ["cam001","x"] with only cam001
                // stored, cam001 gets exists=true and its tracker status, while x gets false for
                // both and the tracker is never asked.
                val result = req.camera_ids.map { id ->
                    val exists = existingIds.contains(id)
                    BoxCameraStatusItem(
                        camera_id = id,
                        exists = exists,
                        online = exists && StreamOnlineTracker.isOnline(id)
                    )
                }
                call.respondLogged(endpoint, HttpStatusCode.OK, result)
            } catch (e: Exception) {
                respondError(call, endpoint, HttpStatusCode.InternalServerError, "INTERNAL_ERROR",
                    "Lỗi hệ thống NVR.")
            }
        }
    }
}
