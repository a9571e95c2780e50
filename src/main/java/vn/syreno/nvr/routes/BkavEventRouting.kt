package vn.syreno.nvr.routes

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.origin
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining

import kotlin.text.Charsets

import kotlinx.serialization.json.Json

import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.EventClipService
import vn.syreno.nvr.services.IntegrationService
import vn.syreno.nvr.utils.AppLogger

/**
 * BKAV AICAMERA webhook — cổng nhận sự kiện JSON đẩy từ BKAV.
 *
 *   POST /api/bkav/event
 *
 * Sự kiện được giới hạn tần suất theo IP, khớp camera NVR theo IP nguồn hoặc `cam_id`,
 * ghi vào [AIEvents] (có dedupe) rồi xếp hàng cắt clip qua [EventClipService].
 * Không có xác thực chữ ký ở tầng HTTP trong route này.
 */

const val SOURCE_BKAV = "bkav"

// IP client: địa chỉ mà XForwardedHeaders (plugins/HTTP.kt) lấy từ X-Real-IP / X-Forwarded-For của proxy trên máy,
// không có thì địa chỉ kết nối.
private fun ApplicationCall.bkavClientIp(): String {
    return request.origin.remoteAddress
}

fun Route.bkavEventRouting() {

    post("/api/bkav/event") {
        val ip = call.bkavClientIp()

        // rate-limit theo IP.
        IntegrationService.RateLimiter.check(ip)?.let { retry ->
            call.response.headers.append(HttpHeaders.RetryAfter, retry.toString())
            // Retry-After has to be appended before respond, because the headers go out with the
            // response.
            call.respond(
                HttpStatusCode.TooManyRequests,
                BkavErrorResponse("TOO_MANY_REQUESTS", "Quá nhiều yêu cầu, thử lại sau.")
            )
            return@post
        }

        // đọc body thô theo charset của request (mặc định UTF-8) để còn log khi parse hỏng.
        val charset = try { call.request.contentCharset() ?: Charsets.UTF_8 }
            catch (e: io.ktor.http.BadContentTypeFormatException) {
                // A malformed Content-Type is rethrown as BadRequestException with the header
                // value attached.
                throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", e)
            }
        // A missing body throws instead of being treated as empty text.
        val raw = call.receiveNullable<io.ktor.utils.io.ByteReadChannel>()?.readRemaining()?.readText(charset)
            ?: throw CannotTransformContentToTypeException(kotlin.reflect.typeOf<io.ktor.utils.io.ByteReadChannel>())
        val payload = try {
            // Unknown keys are ignored so extra sender fields do not fail decoding. Malformed JSON
            // or missing required fields still land in the catch and answer 400.
            Json { ignoreUnknownKeys = true }.decodeFromString(BkavEventRequest.serializer(), raw)
        } catch (e: Exception) {
            // The body is cut to 200 characters so large payloads do not flood the log.
            AppLogger.warn(AppLogger.Module.EVENT, "BKAV_EVENT", "PARSE_FAIL", "ip=$ip err=${e.message} body=${raw.take(200)}")
            call.respond(HttpStatusCode.BadRequest, BkavErrorResponse("BAD_REQUEST", "Payload không đọc được."))
            return@post
        }

        // Camera xác định theo IP nguồn, rồi theo cam_id (extras trước, tags sau).
        // Không khớp camera nào trong NVR → trả 404 và bỏ qua.
        val cam = payload.extras.cam_id ?: payload.tags.cam_id
        val slug = resolveCameraSlug(ip, cam)
        if (slug == null) {
            AppLogger.warn(AppLogger.Module.EVENT, "BKAV_EVENT", "CAMERA_NOT_FOUND",
                "ip=$ip cam_id=$cam type=${payload.type} — không khớp camera nào trong NVR, bỏ qua")
            call.respond(HttpStatusCode.NotFound,
                BkavErrorResponse("CAMERA_NOT_FOUND", "Không nhận ra camera gửi sự kiện."))
            return@post
        }

        // thời điểm sự kiện → epoch-ms; không parse được → log cảnh báo và trả 400.
        val eventMs = parseEventTime(payload.time)
        if (eventMs == null) {
            AppLogger.warn(AppLogger.Module.EVENT, "BKAV_EVENT", "BAD_TIMESTAMP",
                "ip=$ip slug=$slug time='${payload.time}' — không parse được, bỏ qua")
            call.respond(HttpStatusCode.BadRequest, BkavErrorResponse("BAD_REQUEST", "Trường time không hợp lệ."))
            return@post
        }

        // Integer division truncates, so 1_700_000_000_999 ms becomes 1_700_000_000 s. The
        // fallback id and the dedupe key both use this second.
        val startSec = eventMs / 1000
        val label = buildBkavLabel(payload.type, payload.extras.objects)
        val firstObj = payload.extras.objects.firstOrNull()
        val score = firstObj?.confidence

        // id sự kiện = uuid BKAV; thiếu uuid thì dựng từ (slug, giây sự kiện).
        val eventId = "bkav-${payload.uuid.takeIf { it.isNotBlank() } ?: "$slug-$startSec"}"

        // dedupe theo id + theo (camera, nguồn, nhãn, thời điểm)
        val inserted = try {
            // The duplicate checks and the insert run in one transaction. Any failure answers 500
            // and queues no clip.
            transaction { insertEventIfNew(eventId, slug, label, startSec, payload, firstObj, score) }
        } catch (e: Throwable) {
            AppLogger.error(AppLogger.Module.EVENT, "BKAV_EVENT", "PERSIST_FAIL",
                "id=$eventId slug=$slug err=${e.message}", e)
            call.respond(HttpStatusCode.InternalServerError,
                BkavErrorResponse("PERSIST_FAILED", "Không lưu được sự kiện."))
            return@post
        }

        // Only a newly inserted event queues a clip. Duplicates still get 202 with status
        // "duplicate".
        if (inserted) {
            // Xếp hàng cho worker cắt clip; kèm bbox pixel 4 đỉnh của object đầu tiên nếu có.
            val boxPx = firstObj?.locations?.takeIf { it.size == 4 }
            // boxPx is null unless the first object has exactly four location values.
            EventClipService.enqueue(eventId, slug, eventMs, null, boxPx)
            AppLogger.info(AppLogger.Module.EVENT, "BKAV_EVENT", "ACCEPTED",
                "id=$eventId ip=$ip cam_id=$cam→$slug type=${payload.type} label='$label' ts=$startSec")
        } else {
            AppLogger.info(AppLogger.Module.EVENT, "BKAV_EVENT", "DUPLICATE",
                "id=$eventId slug=$slug label='$label' ts=$startSec — đã có, không cắt clip lại")
        }

        call.respond(
            HttpStatusCode.Accepted,
            BkavEventResponse(eventId, if (inserted) "processing" else "duplicate")
        )
    }
}

/**
 * Tìm slug camera NVR ứng với sự kiện: theo IP nguồn (ip hoặc localIp của camera),
 * rồi theo `cam_id` so với channelId. Không khớp hoặc lỗi DB → null.
 */
private fun resolveCameraSlug(ip: String, cam: Int?): String? {
    try {
        return transaction {
            //1 khớp theo địa chỉ trước (chuẩn hoá IPv6-mapped-IPv4 ::ffff:x)
            val norm = ip.removePrefix("::ffff:")
            val byIp = Cameras.selectAll()
                .where { (Cameras.ip eq norm) or (Cameras.localIp eq norm) }
                .firstOrNull()
            byIp?.get(Cameras.slug)?.let { return@transaction it }
            //2 khớp theo cam_id với channelId của camera
            if (cam != null) {
                // channelId is compared as text, so cam 3 matches "3" but not "03". The first
                // matching row is used.
                return@transaction Cameras.selectAll()
                    .where { Cameras.channelId eq cam.toString() }
                    .firstOrNull()?.get(Cameras.slug)
            }
            null
        }
    } catch (e: Throwable) {
        // A DB error is logged and treated as no match, so the route answers 404 rather than 500.
        AppLogger.error(AppLogger.Module.EVENT, "BKAV_EVENT", "RESOLVE_FAIL",
            "ip=$ip cam_id=$cam err=${e.message}", e)
        return null
    }
}

/** Parse thời gian ISO-8601 có offset → epoch ms, hoặc null khi rỗng/hỏng. */
private fun parseEventTime(raw: String): Long? {
    if (raw.isBlank()) return null
    // Parsing requires an explicit offset. A local date-time without a zone yields null, and the
    // caller answers 400.
    return runCatching { java.time.OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
}

/**
 * Dựng nhãn event dễ đọc từ `extras.objects`. Lấy type của object đầu tiên (kèm số biển số nếu có) và prefix
 * bằng event `type` cấp cao.
 */
private fun buildBkavLabel(type: String, objects: List<BkavObject>): String {
    val first = objects.firstOrNull()
    val objType = first?.type?.takeIf { it.isNotBlank() }
    val plate = first?.license?.label?.takeIf { it.isNotBlank() }
    val base = when {
        // For example, type "intrusion" with first object "person" and plate "ABC123" gives
        // "intrusion: person (ABC123)". When both type and object are blank the label is "event".
        objType != null && type.isNotBlank() -> "$type: $objType"
        objType != null -> objType
        type.isNotBlank() -> type
        else -> "event"
    }
    return if (plate != null) "$base ($plate)" else base
}

/**
 * Insert một AI event MỚI (clipStatus="processing"). Trả về false nếu cùng id đã
 * tồn tại HOẶC đã có event cùng camera+nguồn+nhãn+thời điểm — cả hai coi là trùng,
 * không cắt clip lại.
 */
private fun insertEventIfNew(
    eventId: String,
    slug: String,
    label: String,
    startSec: Long,
    payload: BkavEventRequest,
    firstObj: BkavObject?,
    score: Double?
): Boolean {
    //dedupe theo id
    if (AIEvents.selectAll().where { AIEvents.id eq eventId }.firstOrNull() != null) return false

    // Start times are stored shifted back by PRE_SEC, so this lookup must apply the same shift. It
    // catches a resend whose uuid differs but whose camera, label and second match.
    if (AIEvents.selectAll().where {
            (AIEvents.cameraSlug eq slug) and
            (AIEvents.eventSource eq SOURCE_BKAV) and
            (AIEvents.label eq label) and
            (AIEvents.startTime eq startSec - EventClipService.PRE_SEC)
        }.firstOrNull() != null) return false

    AIEvents.insert {
        it[id] = eventId
        it[cameraSlug] = slug
        it[AIEvents.label] = label
        // Blank strings are stored as null, not as empty text.
        it[aiType] = payload.type.takeIf { t -> t.isNotBlank() }
        it[objectType] = firstObj?.type?.takeIf { t -> t.isNotBlank() }
        it[extra] = firstObj?.license?.label?.takeIf { t -> t.isNotBlank() }   //số biển làm ngữ cảnh
        it[AIEvents.score] = score
        it[startTime] = startSec - EventClipService.PRE_SEC
        it[endTime] = startSec + EventClipService.POST_SEC
        it[eventSource] = SOURCE_BKAV
        it[clipStatus] = "processing"
    }
    return true
}
