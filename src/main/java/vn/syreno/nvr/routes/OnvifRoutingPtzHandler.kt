/*
 * Handles an HTTP PTZ request by reading a JSON body, filling defaults for missing fields, and
 * sending a stop or move to an ONVIF camera through a client that is closed after use. Data flows
 * from the request text into the client calls and back as a success response. Any exception along
 * the way, including an undiscoverable profile, is logged and answered with 502.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.jsonPrimitive
import vn.syreno.nvr.services.OnvifCameraClient

/**
 * Proxies a PTZ command from a JSON body to an ONVIF camera.
 * Responds with {"success":true,"action":...,"profileToken":...} on success,
 * or {"success":false,"error":...} with a 502 on failure.
 */
internal class OnvifRoutingPtzHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            try {
                val raw = call.receiveText()
                val body = parseJsonBody(raw)
                val user = body["username"]?.jsonPrimitive?.content ?: "admin"
                val pass = body["password"]?.jsonPrimitive?.content ?: ""
                val action = body["action"]?.jsonPrimitive?.content ?: "move"
                // A missing or non-numeric value, such as "fast", becomes 0.0 instead of failing,
                // while a non-primitive JSON value makes jsonPrimitive throw, which ends in the
                // 502 branch.
                val pan = body["pan"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
                val tilt = body["tilt"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
                val zoom = body["zoom"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0

                // use closes the client even when a camera call throws.
                OnvifCameraClient(user, pass).use { cam ->
                    // A blank or missing token falls back to the camera's first profile
                    val profileToken = body["profileToken"]?.jsonPrimitive?.content?.ifBlank { null }
                        ?: cam.getProfiles().firstOrNull()
                        ?: error("No profileToken provided and none discoverable from camera")

                    // Only "stop", in any letter case, stops the camera, and every other action,
                    // including unknown ones, moves it with the given values.
                    if (action.equals("stop", ignoreCase = true)) {
                        cam.stopCamera(profileToken)
                    } else {
                        cam.moveCamera(profileToken, pan, tilt, zoom)
                    }
                    call.respond(OnvifPtzResponse(success = true, action = action, profileToken = profileToken))
                }
            } catch (e: Exception) {
                call.application.environment.log.error("PTZ via proxy failed", e)
                call.respond(
                    HttpStatusCode.BadGateway,
                    OnvifErrorResponse(error = e.message ?: "PTZ failed"),
                )
            }
        }
    }
}
