/*
 * Registers the /api/lock routes that gate the device behind a drawn pattern. Public routes report
 * lock state, run first-time setup and hand verification, recovery and logout to handler objects,
 * while configuration routes sit inside the "auth-session" authenticator. Setup stores the pattern
 * hash and a hashed one-time recovery code in the single LockConfig row, clears the caller's
 * pattern throttle and opens an admin session. isSetup and confirmPattern both read that row.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authenticate
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.sessions.sessions
import io.ktor.server.sessions.set
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.LockConfig
import vn.syreno.nvr.plugins.UserSession
import vn.syreno.nvr.plugins.hashPattern
import vn.syreno.nvr.plugins.verifyPattern
import vn.syreno.nvr.services.RecoveryService
import vn.syreno.nvr.services.Throttle
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.AppLogger.Module
import kotlin.reflect.typeOf

/** Lockout durations in seconds after failed pattern attempts. */
internal val PATTERN_STEPS = listOf(60L, 300L, 900L, 3600L)
internal val RECOVERY_STEPS = listOf(1800L)   // 30m
internal val QUESTION_STEPS = listOf(3600L)   // 1h
internal const val MAX_ATTEMPTS = 5

/**
 * origin.remoteHost is the connection peer, or the forwarded client when a forwarded-headers
 * plugin is installed, and may be a host name rather than a numeric address.
 */
internal fun ApplicationCall.clientIp(): String =
    request.origin.remoteHost

/**
 * Both functions would compile to a static clientIp(ApplicationCall) in the same file class, so
 * the distinct JVM name avoids the signature clash.
 */
@JvmName("clientIpOf")
internal fun clientIp(call: ApplicationCall): String = call.clientIp()

/**
 * Any row at all counts as configured, so setup is possible again only once the table is emptied.
 */
internal fun isSetup(): Boolean = transaction { LockConfig.selectAll().count() > 0 }

@Suppress("LongMethod")
fun Route.lockRouting() {
    route("/api/lock") {

        // ── Public (status + bootstrap/recovery) ────────────────────────────
        get("/status") {
            val setup = isSetup()
            // Only the first component of the status pair is read here, as the Boolean telling
            // whether a recovery code exists.
            val (codeLeft, _) = RecoveryService.status()
            // Both recovery flags are ANDed with setup, so an unprovisioned device never reports
            // recovery as available.
            call.respond(
                LockStatusResponse(
                    isSetup = setup,
                    recoveryConfigured = setup && codeLeft,
                    questionsConfigured = setup && RecoveryService.configuredQuestions().isNotEmpty(),
                )
            )
        }

        // First-time admin setup → returns the one-time recovery code.
        post("/setup") {
            try {
                // The check runs before the body is read, so an already-provisioned device answers
                // 409 without parsing input.
                if (isSetup()) {
                    AppLogger.warn(Module.SECURITY, "AUTH", "SETUP_REJECTED",
                        "Setup attempted on an already-provisioned device | IP: ${call.clientIp()}")
                    return@post call.respond(HttpStatusCode.Conflict, LockResponse(false, "Thiết bị đã được thiết lập"))
                }
                // An empty body becomes a CannotTransformContentToTypeException, which the
                // ContentTransformationException handler answers with 400.
                val data = call.receiveNullable<SetupRequest>() ?: throw CannotTransformContentToTypeException(typeOf<SetupRequest>())
                // Length counts characters: "1235" passes, "123" gets 400.
                if (data.pattern.length < 4) {
                    return@post call.respond(HttpStatusCode.BadRequest, LockResponse(false, "Mã vẽ quá ngắn"))
                }
                val hash = hashPattern(data.pattern)
                val code = RecoveryService.generateCode()
                // The recovery code is hashed with the pattern hasher, and its plaintext leaves
                // the server only in this response.
                val codeHash = hashPattern(code)
                val now = System.currentTimeMillis()
                transaction {
                    // Clearing the table first keeps LockConfig to one row, which confirmPattern's
                    // firstOrNull depends on.
                    LockConfig.deleteAll()
                    LockConfig.insert {
                        it[LockConfig.hash] = hash
                        it[recoveryHash] = codeHash
                        it[recoveryCreatedAt] = now
                    }
                }
                // Failures counted under the "pattern" key for this caller's address are dropped
                // after a successful setup.
                Throttle.reset("pattern", call.clientIp())
                // The new session is marked "admin" at the setup time, so the caller can reach the
                // authenticated routes right away.
                call.sessions.set(UserSession("admin", now))
                AppLogger.info(Module.SECURITY, "AUTH", "CONFIG_CHANGE", "Admin setup complete (pattern + recovery code) | IP: ${call.clientIp()}")
                return@post call.respond(RecoveryCodeResponse(true, code))
            } catch (e: BadRequestException) {
                call.respond(HttpStatusCode.BadRequest, LockResponse(false, "Dữ liệu không hợp lệ"))
            } catch (e: ContentTransformationException) {
                call.respond(HttpStatusCode.BadRequest, LockResponse(false, "Dữ liệu không hợp lệ"))
            } catch (e: Exception) {
                call.respond(HttpStatusCode.InternalServerError, LockResponse(false, "Lỗi thiết lập: ${e.message}"))
            }
        }

        // Verification and the recovery steps are carried out by handler objects.
        post("/verify", LockRoutingVerifyHandler())
        post("/recovery/code", LockRoutingRecoveryCodeHandler())
        get("/recovery/questions", LockRoutingRecoveryQuestionsHandler())
        post("/recovery/questions", LockRoutingRecoveryAnswersHandler())
        post("/reset-complete", LockRoutingResetCompleteHandler())
        post("/logout", LockRoutingLogoutHandler())

        // Routes below require an authenticated admin session.
        authenticate("auth-session") {
            get("/security-status", LockRoutingSecurityStatusHandler())
            get("/questions/catalog", LockRoutingQuestionCatalogHandler())
            post("/recovery/regenerate", LockRoutingRegenerateCodeHandler())
            post("/questions/set", LockRoutingSetQuestionsHandler())
            post("/questions/clear", LockRoutingClearQuestionsHandler())
        }
    }
}

/** Checks a pattern against the stored lock hash; false when no lock is configured. */
internal fun confirmPattern(pattern: String): Boolean {
    // With no configured row the lookup yields null and the function returns false.
    val storedHash = transaction { LockConfig.selectAll().firstOrNull()?.get(LockConfig.hash) } ?: return false
    // Only the first component of the verifyPattern result is used, as the match outcome.
    val (matched) = verifyPattern(pattern, storedHash)
    return matched
}
