/*
 * Handles a pattern-unlock request in a fixed order: the per-IP throttle is checked before the
 * body is read, then the submitted pattern is compared with the single stored hash, and the result
 * either opens a session or records a failure. Throttle holds per-IP state across requests, so the
 * check, reset and failure recording must use the same scope key "pattern" and the same IP.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.sessions.set
import io.ktor.server.sessions.sessions
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import vn.syreno.nvr.models.LockConfig
import vn.syreno.nvr.plugins.UserSession
import vn.syreno.nvr.plugins.hashPattern
import vn.syreno.nvr.plugins.verifyPattern
import vn.syreno.nvr.services.Throttle
import vn.syreno.nvr.utils.AppLogger

/**
 * Verifies the lock-screen pattern against the stored hash. Attempts are
 * throttled per client IP under the "pattern" scope; a successful match
 * resets the throttle and opens an admin session.
 */
internal class LockRoutingVerifyHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            try {
                val ip = clientIp(call)

                // Checked before the body is read, so a locked client gets 429 without any
                // database work; a positive value is reported to the client as seconds.
                val lockRemaining = Throttle.remainingLock("pattern", ip)
                if (lockRemaining > 0) {
                    call.response.status(HttpStatusCode.TooManyRequests)
                    call.respond(LockResponse(false, "Đang bị khóa. Thử lại sau $lockRemaining giây."))
                    return
                }

                val req = call.receive<LockRequest>()
                val storedRow = transaction {
                    // Only the first row is read; when there is no row the hash is null and every
                    // attempt counts as a failure.
                    LockConfig.selectAll().firstOrNull()
                }
                val storedHash = storedRow?.get(LockConfig.hash)

                val (ok, needsRehash) = if (storedHash != null) verifyPattern(req.pattern, storedHash) else Pair(false, false)
                if (ok) {
                    // The stored hash is replaced only after a successful match, using the pattern
                    // that was just verified.
                    if (needsRehash) {
                        transaction { LockConfig.update { it[LockConfig.hash] = hashPattern(req.pattern) } }
                    }
                    // The throttle is reset only on success, so failed attempts keep adding up
                    // until a lock.
                    Throttle.reset("pattern", ip)
                    call.sessions.set(UserSession("admin", System.currentTimeMillis()))
                    AppLogger.info(AppLogger.Module.SECURITY, "AUTH", "USER_LOGIN", "User: admin | IP: $ip | Status: Success")
                    call.respond(LockResponse(true))
                    return
                }

                val left = Throttle.recordFailure("pattern", ip, MAX_ATTEMPTS, PATTERN_STEPS)
                // Zero attempts left means this failure started the lock, so the lock length is
                // read back for the 429 reply.
                if (left == 0) {
                    val remaining = Throttle.remainingLock("pattern", ip)
                    AppLogger.warn(AppLogger.Module.SECURITY, "AUTH", "INVALID_LOGIN", "IP: $ip | BLOCKED for ${remaining}s")
                    call.response.status(HttpStatusCode.TooManyRequests)
                    call.respond(LockResponse(false, "Sai quá nhiều lần. Khóa $remaining giây."))
                } else {
                    AppLogger.warn(AppLogger.Module.SECURITY, "AUTH", "INVALID_LOGIN", "IP: $ip | Attempts left: $left")
                    call.response.status(HttpStatusCode.Unauthorized)
                    call.respond(LockResponse(false, "Mã vẽ không đúng. Còn $left lần thử."))
                }
            } catch (e: Exception) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(LockResponse(false, "Xác thực thất bại"))
            }
        }
    }
}
