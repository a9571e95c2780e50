/*
 * Serves the external integration API and its admin endpoints, and audit-logs that API's traffic.
 * Each request is logged with a redacted payload, then answered through respondLogged or
 * respondError, which serialize the body, redact it, log it with the status and only then send it.
 * Log lines tag each call with the resolved client IP, the direct peer and any X-Forwarded-For
 * header. The admin routes read from and list via IntegrationService and answer without audit
 * logging.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.httpMethod
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.slf4j.LoggerFactory
import vn.syreno.nvr.services.IntegrationService

// ── Client IP (as XForwardedHeaders resolves it from the local proxy's headers) ─
internal fun ApplicationCall.integrationClientIp(): String {
    // Unlike request.local, origin can reflect forwarded headers, so this may differ from the peer
    // shown by source().
    return request.origin.remoteAddress
}

// ── Request/response audit logging for the integration API ────────────────────
// Logs the connecting address, a redacted copy of the JSON payload, and the
// response status. Secrets (passwords, RTSP basic auth) are redacted before
// anything is logged.
internal val auditLog = LoggerFactory.getLogger("IntegrationAudit")
/**
 * encodeDefaults keeps fields still at their default values visible in the logged response.
 */
internal val auditJson = Json { encodeDefaults = true }

internal fun redact(raw: String): String =
    raw
        .replace(Regex("(\"password\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")"), "$1***$3")
        .replace(Regex("(rtsps?://[^:/?#@\\s]+:)([^@/\\s]+)(@)"), "$1***$3")

internal fun ApplicationCall.source(): String {
    // request.local is the direct connection, ignoring forwarded headers; "-" marks an absent
    // X-Forwarded-For.
    val peer = request.local.remoteAddress
    val xff = request.headers["X-Forwarded-For"] ?: "-"
    return "ip=${integrationClientIp()} peer=$peer xff=$xff"
}

private fun ApplicationCall.logReq(endpoint: String, rawBody: String) {
    val body = redact(rawBody).ifBlank { "<empty>" }
    auditLog.info("REQ ${request.httpMethod.value} $endpoint | ${source()} | payload=$body")
}

/**
 * These plain-function forms compile to the same JVM signature as the extension versions, so
 * JvmName is needed to avoid a clash.
 */
@JvmName("sourceOf")
internal fun source(call: ApplicationCall): String = call.source()
@JvmName("logReqOf")
internal fun logReq(call: ApplicationCall, endpoint: String, raw: String) = call.logReq(endpoint, raw)

internal suspend inline fun <reified T> ApplicationCall.respondLogged(
    endpoint: String, status: HttpStatusCode, body: T,
) {
    // Serialization failures fall back to toString(), so logging never stops the response from
    // being sent.
    val serialized = try {
        auditJson.encodeToString(auditJson.serializersModule.serializer<T>(), body)
    } catch (e: Exception) {
        body.toString()
    }
    val rendered = redact(serialized)
    auditLog.info("RESP $endpoint | ${source()} | status=${status.value} | response=$rendered")
    // typeInfo<T>() gives content negotiation the reified type for choosing a serializer.
    respond(status, body as Any, typeInfo<T>())
}

private suspend fun ApplicationCall.respondError(
    endpoint: String, status: HttpStatusCode, code: String, message: String,
) {
    val body = ErrorResponse(code = code, message = message)
    val serialized = try {
        auditJson.encodeToString(ErrorResponse.serializer(), body)
    } catch (e: Exception) {
        body.toString()
    }
    val rendered = redact(serialized)
    auditLog.info("RESP $endpoint | ${source()} | status=${status.value} | response=$rendered")
    respond(status, body)
}

@JvmName("respondErrorOf")
internal suspend fun respondError(call: ApplicationCall, endpoint: String, status: HttpStatusCode, code: String, message: String) = call.respondError(endpoint, status, code, message)

// ── Public integration endpoints ──────────────────────────────────────────────
fun Route.integrationRouting() {
    route("/api") {
        get("/getintegrationinfo", IntegrationRoutingIntegrationInfoHandler())
        post("/getprofilecamera", IntegrationRoutingProfileCameraHandler())
        post("/getcamerastatus", IntegrationRoutingCameraStatusHandler())
    }
}

// ── Admin ─────────────────────────────────────────────────────────────────────
fun Route.integrationAdminRouting() {
    route("/api/integration/settings") {
        get {
            // Only whether a password hash exists is exposed, never the hash itself.
            val s = IntegrationService.readSettings()
            call.respond(
                IntegrationSettingsView(
                    enabled = s.enabled,
                    username = s.username,
                    hasPassword = s.passwordHash.isNotBlank(),
                    passwordLen = s.passwordLen,
                    box_ip = s.boxIp,
                    box_port = s.boxPort,
                ),
            )
        }
        put(IntegrationRoutingUpdateSettingsHandler())
    }
    get("/api/integration/connections") {
        val rows = IntegrationService.listConnections().map {
            ConnectionView(
                ip = it.ip, username = it.username, firstSeen = it.firstSeen, lastSeen = it.lastSeen,
                hitCount = it.hitCount, lastEndpoint = it.lastEndpoint,
            )
        }
        call.respond(rows)
    }
}
