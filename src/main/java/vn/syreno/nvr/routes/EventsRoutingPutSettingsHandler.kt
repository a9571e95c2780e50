package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.AppSettingsService

/**
 * PUT: lưu chế độ nguồn AI. Bất kỳ giá trị nào khác "box_only" đều được
 * chuẩn hóa về "all".
 */
internal class EventsRoutingPutSettingsHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = try {
            call.receive<SourceModeUpdate>()
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.BadRequest)
            return call.respond(PushErrorResponse("BAD_REQUEST", "Yêu cầu không hợp lệ."))
        }
        // Only an exact, case-sensitive match keeps box_only. Any other value, such as "BOX_ONLY",
        // is stored as MODE_ALL.
        val mode = if (req.ai_source_mode == AppSettingsService.MODE_BOX_ONLY) AppSettingsService.MODE_BOX_ONLY else AppSettingsService.MODE_ALL
        AppSettingsService.set(AppSettingsService.KEY_AI_SOURCE_MODE, mode)
        // Responds with the normalized mode, so the client sees the value that was actually
        // stored.
        call.respond(SourceModeView(mode))
    }
}
