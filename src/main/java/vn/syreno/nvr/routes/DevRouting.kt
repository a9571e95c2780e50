/*
 * Registers POST routes under /api/dev that seed recovery data via RecoveryService, each checking
 * the test-mode variable before reading its body.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import vn.syreno.nvr.services.RecoveryService

// Seeding endpoints exist only in E2E test mode; otherwise they answer 404.
fun Route.devRouting() {
    route("/api/dev") {
        post("/seed-recovery") {
            // The variable must equal exactly "true"; unset or any other value answers 404 before
            // the body is read.
            if (System.getenv("E2E_TEST_MODE") != "true") {
                call.respond(HttpStatusCode.NotFound)
                return@post
            }
            val data = call.receive<SeedRecoveryRequest>()
            // The normalized form is stored and echoed back, so callers see the exact stored
            // value.
            val normalized = RecoveryService.normalizeCode(data.code)
            RecoveryService.persistCode(normalized)
            call.respond(SeedRecoveryResponse(success = true, code = normalized))
        }

        post("/seed-questions") {
            if (System.getenv("E2E_TEST_MODE") != "true") {
                call.respond(HttpStatusCode.NotFound)
                return@post
            }
            val data = call.receive<SeedQuestionsRequest>()
            val err = RecoveryService.setQuestions(data.items.map { it.questionId to it.answer })
            // A non-null result from setQuestions is treated as an error message and returned with
            // 400.
            if (err != null) {
                call.respond(HttpStatusCode.BadRequest, LockResponse(success = false, error = err))
                return@post
            }
            call.respond(LockResponse(success = true))
        }
    }
}
