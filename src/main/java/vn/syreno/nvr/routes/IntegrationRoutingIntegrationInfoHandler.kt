package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.encodeToString

/** GET /api/getintegrationinfo → IntegrationInfo. */
internal class IntegrationRoutingIntegrationInfoHandler : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val ep = "/api/getintegrationinfo"
            logReq(call, ep, "")
            try {
                val info = IntegrationInfo("1.2", appVersion, 64, false)
                val status = HttpStatusCode.OK
                val body = try { auditJson.encodeToString(info) } catch (e: Exception) { info.toString() }
                auditLog.info("RESP $ep | ${source(call)} | status=${status.value} | response=${redact(body)}")
                call.respond(status, info)
            } catch (e: Exception) {
                respondError(call, ep, HttpStatusCode.InternalServerError, "INTERNAL_ERROR", "Lỗi hệ thống NVR.")
            }
        }
    }
}
