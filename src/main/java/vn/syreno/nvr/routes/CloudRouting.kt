/*
 * Exposes the HTTP routes for the single cloud configuration row, serial number generation, and
 * two internal endpoints that stream playback and dispatch data-channel commands. Configuration
 * lives in CloudConfig under id 1 and is read and written through Exposed transactions. The GET
 * route merges that row with SignalingManager's live state. The POST route validates the body,
 * keeps or re-encrypts the password, upserts the row and only then fires the reconnect callback.
 * SERIAL_REGEX is shared by serial validation and generation, so both agree on the format.
 */
package vn.syreno.nvr.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondOutputStream
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import vn.syreno.nvr.cloud.CloudReconnectContext
import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.cloud.SignalingManager
import vn.syreno.nvr.models.CloudConfig
import vn.syreno.nvr.services.PlaybackStreamer
import vn.syreno.nvr.utils.CryptoUtils

fun Route.cloudRouting() {

    // GET  /api/cloud/config  — return current cloud config (no password), connectionState, lastError
    get("/api/cloud/config") {
        // Only non-secret columns are selected, so the encrypted password never leaves this route;
        // a missing row yields null and the defaults below.
        val row = transaction {
            CloudConfig
                .select(
                    CloudConfig.domain,
                    CloudConfig.port,
                    CloudConfig.username,
                    CloudConfig.serial,
                    CloudConfig.enabled
                )
                .where { CloudConfig.id eq 1 }
                .firstOrNull()
        }

        // These are read outside the transaction as two separate reads of SignalingManager, not as
        // one atomic snapshot.
        val connectionState = SignalingManager.connectionState
        val lastError = SignalingManager.lastError

        call.respond(
            buildJsonObject {
                put("domain", row?.get(CloudConfig.domain) ?: "")
                put("port", row?.get(CloudConfig.port) ?: 443)
                put("username", row?.get(CloudConfig.username) ?: "")
                put("serial", row?.get(CloudConfig.serial) ?: "")
                put("enabled", row?.get(CloudConfig.enabled) ?: false)
                put("connectionState", connectionState.name)
                // A null error is sent as an explicit JSON null, so clients always see the key.
                if (lastError != null) {
                    put("lastError", lastError)
                } else {
                    put("lastError", JsonNull)
                }
            }
        )
    }

    // POST /api/cloud/config  body: {domain, port, username, password, serial, enabled}
    post("/api/cloud/config") {
        // Deserialization happens before any validation; a malformed body fails here, not with the
        // error messages below.
        val req = call.receive<CloudConfigRequest>()

        // Validate serial: must match ^VMSAV\d{6}$
        if (!SERIAL_REGEX.matches(req.serial)) {
            // The status is set before respond so the JSON error body goes out as 400 rather than
            // 200.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Invalid serial format. Expected VMSAV followed by 6 digits."))
            return@post
        }

        // Validate domain not empty
        if (req.domain.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Domain must not be blank."))
            return@post
        }

        // Validate port 1..65535
        if (req.port !in 1..65535) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Port must be between 1 and 65535."))
            return@post
        }

        // The stored ciphertext is fetched only to decide whether a blank incoming password can
        // reuse it.
        val existingPassword: String? = transaction {
            CloudConfig.selectAll().firstOrNull()?.get(CloudConfig.passwordEncrypted)
        }

        // Encrypt password with CryptoUtils.encrypt(). If the incoming password
        // is blank, preserve the existing encrypted value (user only changed other fields).
        val encryptedPassword: String = if (req.password.isBlank() && !existingPassword.isNullOrBlank()) {
            // A blank password with a stored value keeps the old ciphertext; a blank password with
            // nothing stored is still encrypted as given.
            existingPassword
        } else {
            CryptoUtils.encrypt(req.password)
        }

        // Upsert the full row
        transaction {
            // Upserting on id 1 inserts the row on first save and overwrites every column on later
            // saves.
            CloudConfig.upsert {
                it[id] = 1
                it[domain] = req.domain
                it[port] = req.port
                it[username] = req.username
                it[passwordEncrypted] = encryptedPassword
                it[serial] = req.serial
                it[enabled] = req.enabled
            }
        }

        // Trigger reconnect via the registered callback
        CloudReconnectContext.reconnect?.invoke()

        // The state is read right after the reconnect callback returns, so it reflects whatever
        // SignalingManager holds at that moment.
        call.respond(
            buildJsonObject {
                put("success", true)
                put("connectionState", SignalingManager.connectionState.name)
            }
        )
    }

    // POST /api/cloud/serial/generate  body: {"prototype": "VMSAV023456"}
    // Increment the last 6 digits: VMSAV023457, VMSAV023458, ...
    post("/api/cloud/serial/generate") {
        val req = call.receive<SerialGenerateRequest>()

        val match = SERIAL_REGEX.find(req.prototype)
        if (match == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Invalid prototype serial format."))
            return@post
        }

        // Group 1 is the six-digit suffix; for VMSAV023456, 23456 + 1 = 23457, padded to 023457.
        val digitsStr = match.groupValues[1]
        val nextDigits = (digitsStr.toInt() + 1).toString().padStart(6, '0')
        // For VMSAV999999 the increment gives 1000000, seven digits, so no valid successor exists
        // and the request is rejected.
        if (nextDigits.length > 6) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "No serial follows the prototype."))
            return@post
        }
        val nextSerial = "VMSAV$nextDigits"

        call.respond(mapOf("serial" to nextSerial))
    }

    // GET /internal/playback-ts/{name}
    // Streams the running playback session as MPEG-TS
    get("/internal/playback-ts/{name}") {
        // A missing path parameter returns 400 with no body.
        val name = call.parameters["name"]
        if (name == null) {
            call.respond(HttpStatusCode.BadRequest)
            return@get
        }

        // Only a session already running under this name can be streamed; otherwise 404 is
        // returned before any headers are set.
        if (!PlaybackStreamer.isRunning(name)) {
            call.respond(HttpStatusCode.NotFound)
            return@get
        }

        call.response.header(HttpHeaders.ContentType, "video/mp2t")
        call.response.header(HttpHeaders.CacheControl, "no-cache")

        // The writer for this name produces the body bytes into the response stream; the content
        // type here matches the header set above.
        call.respondOutputStream(ContentType("video", "mp2t"), producer = CloudRoutingPlaybackStreamWriter(name))
    }

    // POST /internal/dc/command  body=raw JSON command.
    // Dispatch command and respond with the result JSON.
    post("/internal/dc/command") {
        val rawJson = call.receiveText()
        // If the dispatcher never calls the reply callback, the route answers with this empty
        // object; if it calls it more than once, the last reply wins.
        var replyJson = "{}"
        try {
            CommandDispatcher.dispatchDataChannel(rawJson) { r -> replyJson = r }
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(mapOf("error" to (e.message ?: "dispatch error")))
            return@post
        }
        call.respond(replyJson)
    }
}

/**
 * Anchored at both ends, so only exactly VMSAV plus six digits matches, and the capture group
 * feeds serial generation.
 */
private val SERIAL_REGEX = Regex("""^VMSAV(\d{6})$""")
