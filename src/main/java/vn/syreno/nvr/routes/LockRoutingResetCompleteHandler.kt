/*
 * Finishes a pattern reset once the caller holds a reset token. The new pattern and a freshly
 * generated recovery code are hashed and written together to LockConfig. The caller's IP throttle
 * counters are then cleared and an admin session is set. The plain recovery code goes back to the
 * client, while the database keeps only its hash.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.sessions.set
import io.ktor.server.sessions.sessions
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import vn.syreno.nvr.models.LockConfig
import vn.syreno.nvr.plugins.UserSession
import vn.syreno.nvr.plugins.hashPattern
import vn.syreno.nvr.services.RecoveryService
import vn.syreno.nvr.services.Throttle
import vn.syreno.nvr.utils.AppLogger
import kotlin.reflect.typeOf

internal class LockRoutingResetCompleteHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        try {
            // A missing or null body raises the same exception as an unreadable one, so it ends in
            // the catch below with status 500.
            val data = call.receiveNullable<ResetCompleteRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ResetCompleteRequest>())
            // This check runs before the token reaches consumeTicket, so a three-character pattern
            // gets 400 without touching the ticket.
            if (data.pattern.length < 4) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(RecoveryCodeResponse(false, null, "Mã vẽ quá ngắn"))
                return
            }
            // A null method means the token was not accepted, and the request is refused with 403.
            val method = RecoveryService.consumeTicket(data.resetToken)
            if (method == null) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(RecoveryCodeResponse(false, null, "Phiên khôi phục đã hết hạn. Hãy xác minh lại."))
                return
            }
            val newHash = hashPattern(data.pattern)
            val newCode = RecoveryService.generateCode()
            val newCodeHash = hashPattern(newCode)
            val now = System.currentTimeMillis()
            // Store the new pattern and a fresh, unused recovery code
            transaction {
                LockConfig.update {
                    it[hash] = newHash
                    it[recoveryHash] = newCodeHash
                    it[recoveryCreatedAt] = now
                    it[recoveryUsedAt] = null
                }
            }
            // Clears the "pattern", "recovery" and "questions" counters for this IP, so earlier
            // failed attempts do not block the fresh login.
            val ip = clientIp(call)
            Throttle.reset("pattern", ip)
            Throttle.reset("recovery", ip)
            Throttle.reset("questions", ip)
            call.sessions.set(UserSession("admin", now))
            AppLogger.warn(AppLogger.Module.SECURITY, "AUTH", "PATTERN_RESET", "Pattern reset via $method | IP: $ip")
            call.respond(RecoveryCodeResponse(true, newCode))
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(RecoveryCodeResponse(false, null, "Lỗi khôi phục: ${e.message}"))
        }
    }
}
