/*
 * Handles one security-question recovery attempt under a per-IP lockout that Throttle keeps under
 * the "questions" key. The lock is checked before the body is read, so a locked client gets 429
 * and its answers are never parsed. A correct answer clears the failure count and returns a
 * ticket. A wrong answer records a failure and gets 401, or 429 once no attempts remain.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.RecoveryService
import vn.syreno.nvr.services.Throttle
import vn.syreno.nvr.utils.AppLogger

// Checks the security-question answers and issues a recovery ticket, throttled per client IP.
internal class LockRoutingRecoveryAnswersHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        val call = routing.call
        val ip = clientIp(call)
        val lock = Throttle.remainingLock("questions", ip)
        if (lock > 0) {
            call.response.status(HttpStatusCode.TooManyRequests)
            return call.respond(TicketResponse(false, null, "Đang bị khóa. Thử lại sau $lock giây."))
        }
        val req = call.receive<AnswersRequest>()
        // With no questions configured, the request is refused with 400 and no failure is
        // recorded, so it never counts toward the lockout.
        if (RecoveryService.configuredQuestions().isEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            return call.respond(TicketResponse(false, null, "Thiết bị chưa đặt câu hỏi bảo mật."))
        }
        if (RecoveryService.verifyAnswers(req.answers)) {
            // Clearing here stops earlier wrong answers from carrying over to later attempts from
            // this IP.
            Throttle.reset("questions", ip)
            AppLogger.warn(AppLogger.Module.SECURITY, "AUTH", "RECOVERY_QA_OK", "Security answers accepted | IP: $ip")
            return call.respond(TicketResponse(true, RecoveryService.issueTicket("questions")))
        }
        val left = Throttle.recordFailure("questions", ip, MAX_ATTEMPTS, QUESTION_STEPS)
        AppLogger.warn(AppLogger.Module.SECURITY, "AUTH", "RECOVERY_QA_FAIL", "IP: $ip | Attempts left: $left")
        if (left == 0) {
            // A count of 0 is the lockout point, so the remaining seconds are read afresh for the
            // message.
            val s = Throttle.remainingLock("questions", ip)
            call.response.status(HttpStatusCode.TooManyRequests)
            return call.respond(TicketResponse(false, null, "Sai quá nhiều lần. Khóa $s giây."))
        }
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(TicketResponse(false, null, "Câu trả lời không chính xác. Còn $left lần thử."))
    }
}
