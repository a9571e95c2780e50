/*
 * Accepts an AI event pushed by an external box and stores it as an AIEvents row. The request goes
 * through a fixed order: read the body, rate-limit by client IP, decode the JSON, check the box
 * credentials, validate the fields, map the camera to a slug, then insert. Each rejection sets an
 * HTTP status, responds with a PushErrorResponse code and returns. A new row also queues clip work
 * with EventClipService, while a repeated event id gets 202 without queuing anything.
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
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.services.EventClipService
import vn.syreno.nvr.services.IntegrationService
import vn.syreno.nvr.services.PlaybackService
import vn.syreno.nvr.utils.AppLogger

// Handler for POST /api/pushevent.
internal class EventsRoutingPushEventHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = with(context) {
        val endpoint = "/api/pushevent"
        // A malformed Content-Type header becomes a 400 via BadRequestException, and a header
        // without a charset falls back to UTF-8.
        val charset = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            throw BadRequestException(
                "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", e)
        }
        // The body is read as a raw channel and decoded with the request charset here, but it is
        // only parsed as JSON after the rate-limit check.
        val body = call.receive<ByteReadChannel>()
        val text = body.readRemaining().readText(charset)
        val ip = call.pushClientIp()

        // (1) Rate-limit FIRST, before parsing credentials.
        IntegrationService.RateLimiter.check(ip)?.let { retryAfter ->
            call.response.headers.append(HttpHeaders.RetryAfter, retryAfter.toString())
            call.response.status(HttpStatusCode.TooManyRequests)
            call.respond(PushErrorResponse("TOO_MANY_REQUESTS", "Quá nhiều yêu cầu, thử lại sau."))
            return
        }

        val req = try {
            // ignoreUnknownKeys lets extra fields through, and any decode or serializer exception
            // is answered with 400 BAD_REQUEST.
            Json { ignoreUnknownKeys = true }.decodeFromString(PushEventRequest.serializer(), text)
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.BadRequest); call.respond(PushErrorResponse("BAD_REQUEST", "Yêu cầu không hợp lệ.")); return
        }

        // (2) Auth: disabled→403 FORBIDDEN, invalid→401 INVALID_CREDENTIALS.
        when (IntegrationService.verifyBoxAuth(req.username, req.password)) {
            is IntegrationService.AuthResult.Disabled -> {
                call.response.status(HttpStatusCode.Forbidden); call.respond(PushErrorResponse("FORBIDDEN", "Tích hợp chưa được bật trên NVR.")); return
            }
            is IntegrationService.AuthResult.Invalid -> {
                call.response.status(HttpStatusCode.Unauthorized); call.respond(PushErrorResponse("INVALID_CREDENTIALS", "Sai tên đăng nhập hoặc mật khẩu.")); return
            }
            is IntegrationService.AuthResult.Ok -> { /* proceed */ }
        }

        // (3) Validate payload fields.
        if (req.camera_id.isBlank() || req.timestamp <= 0) {
            call.response.status(HttpStatusCode.BadRequest); call.respond(PushErrorResponse("BAD_REQUEST", "Thiếu camera_id hoặc timestamp.")); return
        }

        // (4) Resolve camera → slug. Unknown → 404 CAMERA_NOT_FOUND.
        val slug = PlaybackService.channelToSlug(req.camera_id) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(PushErrorResponse("CAMERA_NOT_FOUND", "Không tìm thấy camera ${req.camera_id} trên NVR."))
            return
        }

        // This runs only after auth, field validation and camera lookup have all passed, so
        // rejected requests never reach it.
        IntegrationService.recordConnection(ip, req.username, endpoint)

        // (5) Accept & record.
        val eventId = "boxpush-${req.event_id.takeIf { it.isNotBlank() } ?: System.currentTimeMillis().toString()}"
        val label = buildLabel(req.ai_type, req.objects)
        // Values below 1e12 are treated as seconds and scaled to millis. For example, 1700000000
        // becomes 1700000000000, while 1700000000000 stays as it is, and both give startTime
        // 1700000000.
        val timeMs = if (req.timestamp < 1_000_000_000_000L) req.timestamp * 1000 else req.timestamp
        val startTime = timeMs / 1000

        // Idempotent insert: if the event_id already exists, treat as 202 duplicate.
        val inserted = runCatching {
            transaction {
                // The existence check and the insert run in one transaction, and returning false
                // from it marks a duplicate.
                val exists = AIEvents.selectAll().where { AIEvents.id eq eventId }.firstOrNull()
                if (exists != null) return@transaction false
                AIEvents.insert {
                    it[id] = eventId
                    it[cameraSlug] = slug
                    it[AIEvents.label] = label
                    it[AIEvents.aiType] = req.ai_type.takeIf { s -> s.isNotBlank() }
                    // Only the first entry of objects supplies objectType and score, and an empty
                    // list leaves both null.
                    it[objectType] = req.objects.firstOrNull()?.name?.takeIf { s -> s.isNotBlank() }
                    it[AIEvents.score] = req.objects.firstOrNull()?.score
                    // The stored window runs from PRE_SEC seconds before the event second to
                    // POST_SEC seconds after it.
                    it[AIEvents.startTime] = startTime - EventClipService.PRE_SEC
                    it[AIEvents.endTime] = startTime + EventClipService.POST_SEC
                    it[eventSource] = "box"
                    it[clipStatus] = "processing"
                }
                true
            }
        }.getOrElse {
            // Any exception from the transaction is logged with the event id and answered with 500
            // PERSIST_FAILED.
            AppLogger.warn(AppLogger.Module.SYSTEM, "PUSH_EVENT", "PERSIST_FAIL", "id=$eventId err=${it.message}")
            call.response.status(HttpStatusCode.InternalServerError); call.respond(PushErrorResponse("PERSIST_FAILED", "Không lưu được sự kiện.")); return
        }

        if (inserted) {
            // The clip job gets the millisecond time and the optional snapshot, and it is queued
            // only when this request actually inserted the row.
            EventClipService.enqueue(eventId, slug, timeMs, req.snapshot_base64)
            AppLogger.info(AppLogger.Module.SYSTEM, "PUSH_EVENT", "ACCEPTED", "id=$eventId cam=${req.camera_id}→$slug type=${req.ai_type} ts=${req.timestamp}")
        } else {
            AppLogger.info(AppLogger.Module.SYSTEM, "PUSH_EVENT", "DUPLICATE", "id=$eventId — already exists")
        }
        // New and duplicate events both get 202, and only the status field in the body tells them
        // apart.
        call.response.status(HttpStatusCode.Accepted)
        call.respond(PushEventResponse(event_id = eventId, status = if (inserted) "processing" else "duplicate"))
    }
}
