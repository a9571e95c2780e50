/*
 * Answers the integration-info request by building an IntegrationInfo from IntegrationService
 * constants and appVersion, writing the redacted serialized reply to the audit log, then
 * responding with it.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.encodeToString
import vn.syreno.nvr.services.IntegrationService

/** GET /api/getintegrationinfo → IntegrationInfo. */
internal class IntegrationRoutingIntegrationInfoHandler : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val ep = "/api/getintegrationinfo"
            logReq(call, ep, "")
            try {
                val info = IntegrationInfo(IntegrationService.PROTOCOL_VERSION, appVersion, IntegrationService.MAX_CAMERAS, IntegrationService.RTSP_AUTH)
                val status = HttpStatusCode.OK
                // If auditJson cannot encode the info, toString is logged instead, so a logging
                // failure does not block the response.
                val body = try { auditJson.encodeToString(info) } catch (e: Exception) { info.toString() }
                auditLog.info("RESP $ep | ${source(call)} | status=${status.value} | response=${redact(body)}")
                call.respond(status, info)
            } catch (e: Exception) {
                // Any exception thrown inside the try, including from respond, becomes a 500
                // INTERNAL_ERROR.
                respondError(call, ep, HttpStatusCode.InternalServerError, "INTERNAL_ERROR", "Lỗi hệ thống NVR.")
            }
        }
    }
}
