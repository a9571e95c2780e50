/*
 * Handles a recovery-code request by checking whether the client IP is locked under the "recovery"
 * throttle key, reading the body, verifying the code and mapping each verification result to a
 * ticket response with a status. A correct code clears the IP's throttle state and issues a
 * ticket. A wrong code records a failure, then answers 429 with the lock time once no attempts
 * remain, and 401 otherwise.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf
import vn.syreno.nvr.services.RecoveryService
import vn.syreno.nvr.services.Throttle
import vn.syreno.nvr.utils.AppLogger

/** Exchanges a recovery code for a ticket (rate limited per client IP). */
internal class LockRoutingRecoveryCodeHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val ip = clientIp(call)
            // The lock check runs before the body is read, so a locked IP gets 429 with the
            // remaining seconds and its code is never verified.
            Throttle.remainingLock("recovery", ip).let {
                if (it > 0) { call.response.status(HttpStatusCode.TooManyRequests); call.respond(TicketResponse(false, error = "Đang bị khóa. Thử lại sau $it giây.")); return }
            }
            // A missing or null body is thrown as a content transformation failure instead of
            // being answered here.
            val req = call.receiveNullable<RecoveryCodeRequest>() ?: throw CannotTransformContentToTypeException(typeOf<RecoveryCodeRequest>())
            when (RecoveryService.verifyCode(req.code)) {
                RecoveryService.CodeResult.OK -> {
                    // Resetting on success means earlier wrong attempts from this IP no longer
                    // count toward a later lockout.
                    Throttle.reset("recovery", ip)
                    AppLogger.warn(AppLogger.Module.SECURITY, "AUTH", "RECOVERY_CODE_OK", "Recovery code accepted | IP: $ip")
                    call.respond(TicketResponse(true, resetToken = RecoveryService.issueTicket("recovery_code")))
                }
                // ALREADY_USED and NOT_CONFIGURED answer 400 without touching the throttle, so
                // neither counts as a failed attempt.
                RecoveryService.CodeResult.ALREADY_USED -> {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(TicketResponse(false, error = "Mã này đã được sử dụng. Hãy dùng cách khác hoặc liên hệ kỹ thuật."))
                }
                RecoveryService.CodeResult.NOT_CONFIGURED -> {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(TicketResponse(false, error = "Thiết bị chưa có mã khôi phục."))
                }
                RecoveryService.CodeResult.WRONG -> {
                    // The returned count of attempts left picks the response below: 0 gives 429
                    // and anything else gives 401 with that count.
                    val left = Throttle.recordFailure("recovery", ip, MAX_ATTEMPTS, RECOVERY_STEPS)
                    AppLogger.warn(AppLogger.Module.SECURITY, "AUTH", "RECOVERY_CODE_FAIL", "IP: $ip | Attempts left: $left")
                    if (left == 0) {
                        // This is read after the failure is recorded, so the message reports the
                        // lock time as it stands after this attempt.
                        val secs = Throttle.remainingLock("recovery", ip)
                        call.response.status(HttpStatusCode.TooManyRequests)
                        call.respond(TicketResponse(false, error = "Sai quá nhiều lần. Khóa $secs giây."))
                    } else {
                        call.response.status(HttpStatusCode.Unauthorized)
                        call.respond(TicketResponse(false, error = "Mã khôi phục không đúng. Còn $left lần thử."))
                    }
                }
            }
        }
    }
}
