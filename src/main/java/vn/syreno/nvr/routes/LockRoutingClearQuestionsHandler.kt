/*
 * Clears the stored security questions only after the submitted lock pattern checks out, then logs
 * the change with the caller's IP.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.RecoveryService
import vn.syreno.nvr.utils.AppLogger

internal class LockRoutingClearQuestionsHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val data = call.receive<PatternConfirmRequest>()
            if (confirmPattern(data.pattern)) {
                RecoveryService.clearQuestions()
                AppLogger.info(AppLogger.Module.SECURITY, "AUTH", "CONFIG_CHANGE", "Security questions cleared | IP: ${clientIp(call)}")
                call.respond(LockResponse(true))
            } else {
                // A wrong pattern answers 401 with a message for the user and leaves the questions
                // in place.
                call.respond(HttpStatusCode.Unauthorized, LockResponse(false, "Mã vẽ không đúng"))
            }
        }
    }
}
