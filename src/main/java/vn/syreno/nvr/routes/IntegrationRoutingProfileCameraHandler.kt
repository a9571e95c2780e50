/*
 * Answers /api/getprofilecamera by returning camera profiles to an authenticated integration box.
 * The raw body is read as text and logged first, then checks run in a fixed order: rate limit by
 * client IP, JSON decode, box credentials, Frigate readiness. Each check that fails sends its own
 * error response and returns. Only after all pass is the connection recorded and the camera table
 * queried. Any other exception inside the outer try becomes a 500 response.
 */
package vn.syreno.nvr.routes

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.IntegrationService
import vn.syreno.nvr.services.StreamOnlineTracker

internal class IntegrationRoutingProfileCameraHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val endpoint = "/api/getprofilecamera"
            // A missing charset falls back to UTF-8, while a malformed Content-Type header becomes
            // a BadRequestException; this runs outside the outer try, so it never turns into a
            // 500.
            val charset = try {
                call.request.contentCharset() ?: Charsets.UTF_8
            } catch (cause: BadContentTypeFormatException) {
                throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", cause)
            }
            // The body is kept as raw text rather than received as the model, so even a body that
            // fails to decode is logged exactly as sent.
            val raw = call.receive<ByteReadChannel>().readRemaining().readText(charset = charset)
            logReq(call, endpoint, raw)
            try {
                val ip = call.integrationClientIp()
                // A non-null result means the limit was hit, and its value is sent as the
                // Retry-After header.
                val retry = IntegrationService.RateLimiter.check(ip)
                if (retry != null) {
                    call.response.headers.append(HttpHeaders.RetryAfter, retry.toString())
                    respondError(call, endpoint, HttpStatusCode.TooManyRequests, "TOO_MANY_REQUESTS", "Quá nhiều yêu cầu, thử lại sau.")
                    return
                }
                val body = try {
                    // Any decode failure, such as a missing field or a wrong type, gives the same
                    // 400 with no detail.
                    auditJson.decodeFromString<ProfileRequest>(raw)
                } catch (e: Exception) {
                    respondError(call, endpoint, HttpStatusCode.BadRequest, "BAD_REQUEST", "Yêu cầu không hợp lệ.")
                    return
                }
                when (IntegrationService.verifyBoxAuth(body.username, body.password)) {
                    is IntegrationService.AuthResult.Disabled -> {
                        respondError(call, endpoint, HttpStatusCode.Forbidden, "FORBIDDEN", "Tích hợp chưa được bật trên NVR.")
                        return
                    }
                    is IntegrationService.AuthResult.Invalid -> {
                        respondError(call, endpoint, HttpStatusCode.Unauthorized, "INVALID_CREDENTIALS", "Sai tên đăng nhập hoặc mật khẩu.")
                        return
                    }
                    is IntegrationService.AuthResult.Ok -> Unit
                }
                // This runs after authentication, so wrong credentials still get 401 while the NVR
                // is not ready.
                if (!IntegrationService.isFrigateReady()) {
                    respondError(call, endpoint, HttpStatusCode.ServiceUnavailable, "SERVICE_UNAVAILABLE", "NVR đang bận, thử lại sau.")
                    return
                }
                // Only requests that passed every check are recorded.
                IntegrationService.recordConnection(ip, body.username, endpoint)
                // For example, already_added_camera_ids [1, 1, 3] gives the set {1, 3}, so cameras
                // 1 and 3 are omitted.
                val excluded = body.already_added_camera_ids.toSet()
                val profiles = transaction {
                    Cameras.selectAll().mapNotNull { row ->
                        val id = row[Cameras.channelId] ?: return@mapNotNull null
                        if (id in excluded) return@mapNotNull null
                        BoxCameraProfile(
                            id,
                            row[Cameras.displayName],
                            IntegrationService.streamUrl(id, false),
                            if (!row[Cameras.subRtspUrl].isNullOrBlank()) IntegrationService.streamUrl(id, true) else null,
                            StreamOnlineTracker.isOnline(id)
                        )
                    }
                }
                // Log the serialized response (redacted) before sending it
                val status = HttpStatusCode.OK
                val rendered = redact(
                    try {
                        auditJson.encodeToString(ListSerializer(BoxCameraProfile.serializer()), profiles)
                    } catch (e: Exception) {
                        // If encoding fails, toString is logged instead, so logging cannot stop
                        // the response.
                        profiles.toString()
                    }
                )
                auditLog.info("RESP " + endpoint + " | " + source(call) + " | status=" + status.value + " | response=" + rendered)
                call.respond(status, profiles)
            } catch (e: Exception) {
                // This covers failures from the rate limiter, authentication, the database query
                // and the response itself.
                respondError(call, endpoint, HttpStatusCode.InternalServerError, "INTERNAL_ERROR", "Lỗi hệ thống NVR.")
            }
        }
    }
}
