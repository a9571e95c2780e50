/*
 * Fetches one event's snapshot JPEG from Frigate over HTTP and returns it base64-encoded in a
 * success response. The event id comes from the constructor, and the scope argument is unused.
 * Dot-segment ids and thrown exceptions give E0016, while non-2xx statuses give E0015.
 */
package vn.syreno.nvr.cloud.handlers

import io.ktor.client.request.get
import io.ktor.client.statement.readBytes
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.utils.AppLogger

/**
 * AI event image fetch — fetches the event snapshot from Frigate and returns it base64-encoded.
 */
internal class CameraCommandHandlerAiEventImageFetch(private val eventId: String) : suspend (CoroutineScope) -> JsonObject {
    override suspend fun invoke(scope: CoroutineScope): JsonObject {
        return try {
            // Percent-encoding leaves these ids unchanged, so they would act as path segments
            // instead of naming an event.
            if (eventId == "." || eventId == "..") {
                return CommandDispatcher.errorResponse("E0016", "Failed to fetch snapshot: invalid event id")
            }
            // Encoding keeps slashes in the id inside one path segment, e.g. a/b becomes a%2Fb.
            val snapUrl = "${CameraCommandHandler.frigateUrl}/api/events/${eventId.encodeURLParameter()}/snapshot.jpg"
            AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "AI_EVENT_FETCH", "eventId=$eventId url=$snapUrl")

            val resp = CameraCommandHandler.frigateHttp.get(snapUrl)
            if (!resp.status.isSuccess()) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "AI_EVENT_FRIGATE_FAIL", "eventId=$eventId status=${resp.status.value}")
                return CommandDispatcher.errorResponse("E0015", "Snapshot not available from Frigate (status ${resp.status.value})")
            }

            val bytes = resp.readBytes()
            val base64 = java.util.Base64.getEncoder().encodeToString(bytes)

            AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "AI_EVENT_IMAGE_OK", "eventId=$eventId size=${bytes.size}B base64Len=${base64.length}")

            CommandDispatcher.successResponse(buildJsonObject {
                put("event_id", eventId)
                put("image", base64)
                put("content_type", "image/jpeg")
                // This is the raw byte count, not the base64 length; e.g. 300 bytes encode to 400
                // characters.
                put("size", bytes.size)
            })
        } catch (e: Exception) {
            // Connection and read failures land here; a null message prints as null.
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "AI_EVENT_FETCH_FAIL", "eventId=$eventId err=${e.message}")
            CommandDispatcher.errorResponse("E0016", "Failed to fetch snapshot: ${e.message}")
        }
    }
}
