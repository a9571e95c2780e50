package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.AppSettingsService

/**
 * GET: trả về chế độ nguồn AI hiện tại, mặc định "all".
 */
internal class EventsRoutingGetSettingsHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // Responds with the stored string wrapped in SourceModeView, without checking that it is a
        // known mode.
        call.respond(SourceModeView(AppSettingsService.get(AppSettingsService.KEY_AI_SOURCE_MODE, AppSettingsService.MODE_ALL)))
    }
}
