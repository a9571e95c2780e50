/*
 * Handles a request that adds an ONVIF camera. It reads the raw body in the request's charset,
 * parses the JSON, fills in defaults and builds a slug from the name and IP. The request is
 * rejected only when that slug exists both in the Cameras table and under "cameras" in the YAML
 * config. Otherwise it picks the lowest free numeric channel, hands everything to CameraService
 * and converts the returned Result into a JSON reply.
 */
package vn.syreno.nvr.routes

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.yaml.snakeyaml.Yaml
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.CameraService

private fun findCameraBySlug(slug: String): ResultRow? =
    Cameras.selectAll()
        .where { Cameras.slug eq slug }
        .firstOrNull()

// Lowest positive channel number not yet used by any camera.
private fun nextChannelId(): String {
    // Null or non-numeric channel ids are skipped, so they never block a number. For example, used
    // {1, 2, 4} returns "3", and an empty table returns "1".
    val used =
        Cameras.selectAll()
            .mapNotNull { row -> row[Cameras.channelId]?.toIntOrNull() }
            .toSet()
    var n = 1
    while (n in used) {
        n++
    }
    return n.toString()
}

internal class OnvifRoutingAddDeviceHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            try {
                val charset = try {
                    call.request.contentCharset() ?: Charsets.UTF_8
                } catch (e: BadContentTypeFormatException) {
                    // This is thrown inside the outer try, so the catch at the end answers it with
                    // 500 and this message, not with 400.
                    throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", e)
                }
                // The whole body is read into memory and decoded with the charset chosen above,
                // which is UTF-8 when the header names none.
                val body = call.receive<ByteReadChannel>().readRemaining().readText(charset)
                // A body that is not a JSON object makes jsonObject throw, and the outer catch
                // handles it.
                val json = Json.parseToJsonElement(body).jsonObject
                val deviceJson = json["device"]?.jsonObject
                val credsJson = json["credentials"]?.jsonObject

                val deviceName = deviceJson?.get("name")?.jsonPrimitive?.content ?: "Unknown"
                // The IP is the only required field; a missing "device" object or "ip" ends in the
                // outer catch with this message. Every other field falls back to a default.
                val ipAddress = deviceJson?.get("ip")?.jsonPrimitive?.content ?: throw Exception("IP Address is required")
                // A port that is missing or not an integer becomes 80.
                val port = deviceJson?.get("port")?.jsonPrimitive?.content?.toIntOrNull() ?: 80
                val username = credsJson?.get("username")?.jsonPrimitive?.content ?: "admin"
                val password = credsJson?.get("password")?.jsonPrimitive?.content ?: ""

                val safe = deviceName.lowercase().replace(Regex("[^a-z0-9]+"), "_")
                val slug = safe + "_" + ipAddress.replace(".", "_")

                val existsInDb =
                    transaction {
                        findCameraBySlug(slug)
                    }

                if (existsInDb != null) {
                    val configPath = System.getenv("CONFIG_PATH") ?: "config/config.yml"
                    val existingSlug = existsInDb[Cameras.slug]
                    // A missing config file counts as not present. YAML whose top level is not a
                    // map fails the cast and ends in the outer catch.
                    val inYaml =
                        File(configPath)
                            .takeIf { it.exists() }
                            ?.let { f ->
                                val yamlData = Yaml().load<Any?>(f.readText()) as Map<*, *>?
                                (yamlData?.get("cameras") as? Map<*, *>)?.containsKey(existingSlug) == true
                            } ?: false
                    // A slug found in the database but absent from the YAML does not block the
                    // add, and the camera is created again below.
                    if (inYaml) {
                        call.respondText(
                            """{"error":"Camera với Tên hoặc IP này đã tồn tại"}""",
                            ContentType.Application.Json,
                            HttpStatusCode.BadRequest,
                        )
                        return
                    }
                }

                val newChannelId =
                    transaction {
                        // This runs in its own transaction, separate from the one that
                        // CameraService may later use to persist the camera.
                        nextChannelId()
                    }

                val result =
                    CameraService.applyAndPersistFromOnvif(
                        newChannelId,
                        ipAddress,
                        port,
                        username,
                        password,
                        deviceName,
                    )

                // On failure the message is wrapped in JsonPrimitive, so quotes in it are escaped
                // before it goes into the reply body.
                result.fold(
                    onSuccess = { out ->
                        call.respondText(
                            """{"success":true,"frigateRestarted":${out.frigateRestarted},"message":"Camera added successfully"}""",
                            ContentType.Application.Json,
                        )
                    },
                    onFailure = { e ->
                        call.application.environment.log.error("CameraService.applyAndPersistFromOnvif failed", e)
                        val msg = e.message ?: "Failed to add camera"
                        call.respondText(
                            """{"error":${JsonPrimitive(msg)}}""",
                            ContentType.Application.Json,
                            HttpStatusCode.InternalServerError,
                        )
                    },
                )
            } catch (e: Exception) {
                call.application.environment.log.error("Error adding ONVIF device", e)
                // An exception with no message gets a fixed fallback text.
                call.respondText(
                    """{"error":${JsonPrimitive(e.message ?: "Tài khoản hoặc mật khẩu sai")}}""",
                    ContentType.Application.Json,
                    HttpStatusCode.InternalServerError
                )
            }
        }
    }
}
