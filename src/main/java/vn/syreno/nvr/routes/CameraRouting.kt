/*
 * Serves the camera REST endpoints, addressing each camera by its slug in the {id} path segment.
 * The listing maps every Cameras row. The stats route combines the stored row with
 * StreamOnlineTracker data. Deletion is handed to CameraService.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.CameraService
import vn.syreno.nvr.services.StreamOnlineTracker

fun Route.cameraRouting() {
    get("/api/cameras") {
        // Each row's slug is exposed as id, so clients pass that slug back to the other routes.
        val cameras = transaction {
            Cameras.selectAll().map {
                CameraStatus(
                    id = it[Cameras.slug],
                    name = it[Cameras.displayName],
                    rtsp = it[Cameras.rtspUrl],
                    ip = it[Cameras.ip],
                    manufacturer = it[Cameras.manufacturer],
                    model = it[Cameras.model],
                    onvifPort = it[Cameras.onvifPort],
                    ptzEnabled = it[Cameras.ptzEnabled],
                    ptzMode = it[Cameras.ptzMode]
                )
            }
        }
        call.respond(cameras)
    }

    get("/api/cameras/{id}/stats") {
        val slug = call.parameters["id"] ?: return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Missing camera id"))
        // The row lookup only confirms the camera exists and supplies its channel; an unknown slug
        // gets 404 before any stats are fetched.
        val row = transaction { Cameras.selectAll().where { Cameras.slug eq slug }.firstOrNull() }
            ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "Camera not found"))
        // fps is 0.0 when stats are unavailable or have no entry for this slug, so a channel-less
        // camera without stats reads offline.
        val fps = StreamOnlineTracker.frigateStats()?.slugFps?.get(slug) ?: 0.0
        // Online state is tracked per channel; a camera without a channel falls back to its fps.
        val isOnline = row[Cameras.channelId]?.let { StreamOnlineTracker.isOnline(it) } ?: (fps > 0.0)
        call.respond(CameraStats(isOnline = isOnline, fps = fps))
    }

    delete("/api/cameras/{id}") {
        val slug = call.parameters["id"] ?: return@delete call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Missing camera id"))
        // Any failure from removeAndPersist is reported as 404, using the exception message or
        // "Camera not found" when it has none.
        CameraService.removeAndPersist(slug).fold(
            onSuccess = { call.respond(GeneralResponse(success = true)) },
            onFailure = { e ->
                call.response.status(HttpStatusCode.NotFound)
                call.respond(GeneralResponse(success = false, error = e.message ?: "Camera not found"))
            }
        )
    }
}
