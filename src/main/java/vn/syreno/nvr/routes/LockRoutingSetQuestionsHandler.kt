/*
 * Updates the security questions once confirmPattern accepts the pattern. Each item becomes a
 * questionId-to-answer pair passed to RecoveryService.setQuestions, and a non-null result is
 * treated as an error message and returned with status 400.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.RecoveryService
import vn.syreno.nvr.utils.AppLogger

internal class LockRoutingSetQuestionsHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val data = call.receive<SetQuestionsRequest>()
            if (confirmPattern(data.pattern)) {
                val err = RecoveryService.setQuestions(data.items.map { it.questionId to it.answer })
                if (err != null) call.respond(HttpStatusCode.BadRequest, LockResponse(false, err))
                else {
                    // Only a successful update is logged, and the log line carries the client IP
                    // but none of the answers.
                    AppLogger.info(AppLogger.Module.SECURITY, "AUTH", "CONFIG_CHANGE", "Security questions updated | IP: ${clientIp(call)}")
                    call.respond(LockResponse(true))
                }
            } else {
                // A wrong pattern answers 401 without calling setQuestions, so nothing is changed.
                call.respond(HttpStatusCode.Unauthorized, LockResponse(false, "Mã vẽ không đúng"))
            }
        }
    }
}
