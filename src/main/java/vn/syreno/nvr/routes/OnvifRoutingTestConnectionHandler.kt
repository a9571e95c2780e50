package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.jsonPrimitive
import vn.syreno.nvr.services.OnvifCameraClient

/**
 * Handler for the ONVIF test-connection route.
 *
 * Body: `{ "username": ..., "password": ... }` (username defaults to `admin`,
 * password to an empty string).
 *
 * Queries device information and profiles from the default camera endpoint.
 * Returns 200 with device information on success, 502 with an error string
 * on any failure.
 */
internal class OnvifRoutingTestConnectionHandler : suspend (RoutingContext) -> Unit {
    /**
     * Any exception, including a malformed body or an unreachable camera, is answered with 502 and
     * the exception message. Nothing is rethrown to the caller.
     */
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            try {
                val body = call.receiveText()
                val json = parseJsonBody(body)
                // A missing field falls back to its default. A non-primitive value such as an
                // object makes jsonPrimitive throw, which ends in the 502 path.
                val username = json["username"]?.jsonPrimitive?.content ?: "admin"
                val password = json["password"]?.jsonPrimitive?.content ?: ""

                // `use` closes the client on both paths, including when getDeviceInformation
                // throws.
                OnvifCameraClient(username, password).use { client ->
                    val info = client.getDeviceInformation()
                    // Profiles are optional: a failure here yields an empty list.
                    val profiles = runCatching { client.getProfiles() }.getOrElse { emptyList() }
                    // The reported endpoint is always the client's default. The request body
                    // cannot change it.
                    call.respond(
                        OnvifTestConnectionResponse(
                            success = true,
                            endpoint = OnvifCameraClient.DEFAULT_ENDPOINT,
                            manufacturer = info.manufacturer,
                            model = info.model,
                            firmwareVersion = info.firmwareVersion,
                            serialNumber = info.serialNumber,
                            profiles = profiles
                        )
                    )
                }
            } catch (e: Exception) {
                @Suppress("DEPRECATION")
                call.application.environment.log.warn("ONVIF test-connection via proxy failed: ${e.message}")
                call.respond(
                    HttpStatusCode.BadGateway,
                    OnvifErrorResponse(error = e.message ?: "Connection failed")
                )
            }
        }
    }
}
