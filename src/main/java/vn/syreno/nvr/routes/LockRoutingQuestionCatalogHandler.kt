/*
 * Responds with every entry of RecoveryService.CATALOG, reduced to its id and text, wrapped in a
 * QuestionsResponse.
 */
package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.RecoveryService

internal class LockRoutingQuestionCatalogHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            call.respond(QuestionsResponse(RecoveryService.CATALOG.map { QuestionDto(it.id, it.text) }))
        }
    }
}
