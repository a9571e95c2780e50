/*
 * Provides list, upsert and delete for rows of the Schedules table under /api/schedules. Reads
 * decode the stored days text into a list, and writes encode it back. The camera slug may arrive
 * as either camera or cameraSlug.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import vn.syreno.nvr.models.Schedules
import java.util.UUID

/**
 * Lịch ghi hình theo camera. `days` lưu dạng JSON text các tên ngày tiếng Anh,
 * giờ dạng HH:mm, đúng định dạng RecordingScheduler đọc.
 */
fun Route.scheduleRouting() {
    route("/api/schedules") {
        get {
            // Optional filter; without ?camera= every schedule is returned.
            val camera = call.request.queryParameters["camera"]
            val items = transaction {
                val query = if (camera != null) Schedules.selectAll().where { Schedules.cameraSlug eq camera } else Schedules.selectAll()
                // Decoding throws if a stored days value is not a JSON array of strings, which
                // fails the whole listing.
                query.map {
                    // camera and cameraSlug are both filled from the same column, so clients may
                    // read either field.
                    ScheduleData(
                        id = it[Schedules.id],
                        camera = it[Schedules.cameraSlug],
                        cameraSlug = it[Schedules.cameraSlug],
                        days = Json.decodeFromString<List<String>>(it[Schedules.days]),
                        startTime = it[Schedules.startTime],
                        endTime = it[Schedules.endTime]
                    )
                }
            }
            call.respond(items)
        }

        post {
            val data = call.receive<ScheduleData>()
            // cameraSlug takes precedence over camera; when both are null the request is rejected
            // before anything is written.
            val slug = data.cameraSlug ?: data.camera
                ?: return@post call.respond(HttpStatusCode.BadRequest, GeneralResponse(success = false, error = "Missing camera"))
            // A supplied id makes the upsert overwrite that schedule; without one, a new random
            // UUID creates a fresh row.
            val scheduleId = data.id ?: UUID.randomUUID().toString()
            // The response echoes the stored record, with the final id and both slug fields set.
            val saved = data.copy(id = scheduleId, camera = slug, cameraSlug = slug)
            transaction {
                Schedules.upsert {
                    it[id] = scheduleId
                    it[cameraSlug] = slug
                    it[days] = Json.encodeToString(saved.days)
                    it[startTime] = saved.startTime
                    it[endTime] = saved.endTime
                }
            }
            call.respond(saved)
        }

        delete("/{id}") {
            val id = call.parameters["id"] ?: return@delete call.respond(HttpStatusCode.BadRequest)
            // An unknown id still answers success, because the deleted row count is not checked.
            transaction { Schedules.deleteWhere { Schedules.id eq id } }
            call.respond(GeneralResponse(success = true))
        }
    }
}
