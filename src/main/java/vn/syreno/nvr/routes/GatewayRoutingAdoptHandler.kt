/*
 * Handles a request to adopt a camera through a gateway. It takes the gateway id from the path,
 * parses the JSON body, fills defaults and calls GatewayService.adoptCamera. Each failed check
 * answers 400 with an error map and returns early. A failed adoption answers 502 with the
 * exception message.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.core.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import vn.syreno.nvr.services.GatewayService

internal class GatewayRoutingAdoptHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val id = call.parameters["id"]
            if (id == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "missing id")); return
            }
            // The body is read as raw bytes and decoded with the request's declared charset, or
            // UTF-8 if none is declared. A read or parse error, or a top-level value that is not
            // an object, becomes null.
            val body = runCatching {
                val charset = call.request.contentCharset() ?: Charsets.UTF_8
                Json.parseToJsonElement(
                    call.receive<ByteReadChannel>().readRemaining().readText(charset = charset)
                ).jsonObject
            }.getOrNull()
            if (body == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "invalid body")); return
            }
            val localIp = body["localIp"]?.jsonPrimitive?.content ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "localIp required")); return
            }
            val user = body["username"]?.jsonPrimitive?.content ?: "admin"
            val pass = body["password"]?.jsonPrimitive?.content ?: ""
            val name = body["name"]?.jsonPrimitive?.content ?: localIp
            // On success, the reply carries the camera's slug, channel id and frigateRestarted
            // flag.
            GatewayService.adoptCamera(id, localIp, user, pass, name).fold(
                onSuccess = { camera -> call.respond(AdoptResponse(true, camera.slug, camera.channelId, camera.frigateRestarted)) },
                onFailure = { e ->
                    call.response.status(HttpStatusCode.BadGateway)
                    call.respond(mapOf("error" to (e.message ?: "adopt failed")))
                },
            )
        }
    }
}
