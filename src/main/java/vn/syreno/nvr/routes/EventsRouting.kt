/*
 * Serves HTTP endpoints for AI detection events: a push endpoint, settings and per-camera box
 * calibration routes handled by handler objects, a filtered event listing, and routes that stream
 * stored clips and snapshots. The listing first loads camera slugs and display names, then runs a
 * newest-first query over the events table with optional filters. Each row becomes an EventView
 * whose media URLs depend on the event source and on whether the file exists on disk. The clip and
 * snapshot routes look up the stored path by event id and send the local file, or answer 404.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.io.File
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.andWhere
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.AppSettingsService

/** Client IP: as XForwardedHeaders resolves it from the local proxy's headers, otherwise the connection's remote address. */
internal fun ApplicationCall.pushClientIp(): String =
    request.origin.remoteAddress

fun Route.pushEventRouting() {
    route("/api") {
        // Requests to POST /api/pushevent go to a new EventsRoutingPushEventHandler, which is
        // created once when the routes are built.
        post("/pushevent", EventsRoutingPushEventHandler())
    }
}

/**
 * Uses only the first object's name, and only when it is not blank. For example, aiType
 * "intrusion" with a first object named "person" gives "intrusion: person". With no usable name
 * the result is the aiType alone, or "event" when the aiType is blank too.
 */
internal fun buildLabel(aiType: String, objects: List<PushObject>): String {
    val detail = objects.firstOrNull()?.name?.takeIf { it.isNotBlank() }
    return if (detail != null) "$aiType: $detail" else aiType.ifBlank { "event" }
}

/** REST API cho UI Events */
fun Route.eventsRouting() {
    route("/api/events/settings") {
        get(EventsRoutingGetSettingsHandler())
        put(EventsRoutingPutSettingsHandler())
    }
    route("/api/events/box-calibration/{slug}") {
        get(EventsRoutingGetBoxCalibrationHandler())
        put(EventsRoutingPutBoxCalibrationHandler())
    }

    get("/api/events") {
        val sourceParam = call.request.queryParameters["source"]?.takeIf { it.isNotBlank() }
        val cameraSlug = call.request.queryParameters["camera"]?.takeIf { it.isNotBlank() }
        val aiType = call.request.queryParameters["ai_type"]?.takeIf { it.isNotBlank() }
        // The after and before bounds are inclusive on startTime. Values that are not numbers are
        // ignored rather than rejected.
        val afterTs = call.request.queryParameters["after"]?.toLongOrNull()
        val beforeTs = call.request.queryParameters["before"]?.toLongOrNull()
        // A missing or unparsable limit gives 100. Numbers are clamped, so 0 becomes 1 and 1000
        // becomes 500.
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 100

        // Determine effective source filter
        // "all" = no filter | "box" = box+bkav | anything = as-is
        // null + mode box → box events only
        val effectiveSources: List<String>? = when {
            sourceParam == "all"    -> null
            sourceParam == "box"    -> listOf("box", "bkav")
            sourceParam != null     -> listOf(sourceParam)
            AppSettingsService.isBoxOnly() -> listOf("box", "bkav")
            else                    -> null  // otherwise: show all
        }

        // This transaction runs before the event query and reads every camera row. Slugs that have
        // no camera row later show the slug itself as camera_name.
        val cameraMap = transaction {
            Cameras.selectAll()
                .associate { it[Cameras.slug] to it[Cameras.displayName] }
        }

        val events = transaction {
            // Each filter that is present is ANDed onto the query. With no filters, every event
            // can match, up to the limit.
            var query = AIEvents.selectAll()
            if (effectiveSources != null) {
                query = query.andWhere { AIEvents.eventSource inList effectiveSources }
            }
            if (cameraSlug != null) query = query.andWhere { AIEvents.cameraSlug eq cameraSlug }
            if (aiType != null) query = query.andWhere { AIEvents.aiType eq aiType }
            if (afterTs != null) query = query.andWhere { AIEvents.startTime greaterEq afterTs }
            if (beforeTs != null) query = query.andWhere { AIEvents.startTime lessEq beforeTs }

            query.orderBy(AIEvents.startTime, SortOrder.DESC)
                .limit(limit)
                .map { row ->
                    val eventId = row[AIEvents.id]
                    val eventSrc = row[AIEvents.eventSource]
                    val clipPath = row[AIEvents.clipPath]
                    val snapshotPath = row[AIEvents.snapshotPath]
                    val slug = row[AIEvents.cameraSlug]
                    // A file-existence check runs for every returned row, so a stale path whose
                    // file is gone counts as having no clip.
                    val hasClip = !clipPath.isNullOrBlank() && File(clipPath).exists()
                    // A snapshot path starting with "/api/" is not treated as a local file, so for
                    // a non-Frigate event it gives has_snapshot false.
                    val hasSnapshot = !snapshotPath.isNullOrBlank()
                        && !snapshotPath.startsWith("/api/")
                        && File(snapshotPath).exists()

                    // Frigate events always have clip/snapshot proxied from Frigate.
                    // Box/bkav events only have clip if the file exists on disk.
                    val isFrigate = eventSrc == "frigate"

                    EventView(
                        id = eventId,
                        camera = slug,
                        camera_name = cameraMap[slug] ?: slug,
                        label = row[AIEvents.label],
                        ai_type = row[AIEvents.aiType],
                        object_type = row[AIEvents.objectType],
                        extra = row[AIEvents.extra],
                        box_x = row[AIEvents.boxX],
                        box_y = row[AIEvents.boxY],
                        box_w = row[AIEvents.boxW],
                        box_h = row[AIEvents.boxH],
                        score = row[AIEvents.score],
                        start_time = row[AIEvents.startTime],
                        end_time = row[AIEvents.endTime],
                        source = eventSrc,
                        clip_status = row[AIEvents.clipStatus],
                        has_clip = isFrigate || hasClip,
                        has_snapshot = isFrigate || hasSnapshot,
                        clip_url = when {
                            // Frigate events always get proxied URLs built from the event id,
                            // whatever is on the local disk.
                            isFrigate -> "/api/frigate/api/events/$eventId/clip.mp4"
                            // For non-Frigate events the URL points at the clip route below, which
                            // checks the file on disk again when it is requested.
                            hasClip   -> "/api/events/$eventId/clip.mp4"
                            else      -> null
                        },
                        snapshot_url = when {
                            isFrigate    -> "/api/frigate/api/events/$eventId/thumbnail.jpg"
                            hasSnapshot  -> "/api/events/$eventId/snapshot.jpg"
                            else         -> null
                        },
                    )
                }
        }
        call.respond(events)
    }

    get("/api/events/{id}/clip.mp4") {
        // A missing id gets 400 Bad Request. The string is compared directly against AIEvents.id.
        val id = call.parameters["id"] ?: run {
            call.respond(HttpStatusCode.BadRequest); return@get
        }
        val clipPath = transaction {
            AIEvents.selectAll()
                .where { AIEvents.id eq id }
                .firstOrNull()?.get(AIEvents.clipPath)
        }
        val file = clipPath?.let { File(it) }
        // An unknown id, a null path or a file missing from disk all give 404.
        if (file != null && file.exists()) {
            call.response.header(HttpHeaders.ContentType, "video/mp4")
            call.respondFile(file)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }

    get("/api/events/{id}/snapshot.jpg") {
        val id = call.parameters["id"] ?: run {
            call.respond(HttpStatusCode.BadRequest); return@get
        }
        val snapPath = transaction {
            AIEvents.selectAll()
                .where { AIEvents.id eq id }
                .firstOrNull()?.get(AIEvents.snapshotPath)
        }
        // Applies the same "/api/" exclusion as the listing, so paths of that form are never
        // opened from disk.
        val snapshotFile = snapPath
            ?.takeIf { !it.startsWith("/api/") }
            ?.let { File(it) }
        if (snapshotFile != null && snapshotFile.exists()) {
            call.response.header(HttpHeaders.ContentType, "image/jpeg")
            call.respondFile(snapshotFile)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
