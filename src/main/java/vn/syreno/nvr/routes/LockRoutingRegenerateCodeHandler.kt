/*
 * Replaces the recovery code. The body is read as a PatternConfirmRequest, and only when
 * confirmPattern accepts its pattern is a new code generated, persisted, logged with the client IP
 * and returned.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.RecoveryService
import vn.syreno.nvr.utils.AppLogger

internal class LockRoutingRegenerateCodeHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val data = call.receive<PatternConfirmRequest>()
            if (confirmPattern(data.pattern)) {
                val code = RecoveryService.generateCode()
                // The code is persisted before it is sent, so the client only receives a code that
                // has already been stored.
                RecoveryService.persistCode(code)
                AppLogger.warn(AppLogger.Module.SECURITY, "AUTH", "RECOVERY_CODE_REGENERATED", "New recovery code issued | IP: ${clientIp(call)}")
                call.respond(RecoveryCodeResponse(true, code))
            } else {
                // A wrong pattern answers 401 with no code and leaves the stored code untouched.
                call.respond(HttpStatusCode.Unauthorized, RecoveryCodeResponse(false, error = "Mã vẽ không đúng"))
            }
        }
    }
}
