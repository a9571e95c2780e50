package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.RecoveryService

/** Responds with the configured security questions (id and text only). */
internal class LockRoutingRecoveryQuestionsHandler : suspend (RoutingContext) -> Unit {
    /**
     * Only id and text are sent. With no questions configured, the list is empty rather than an
     * error.
     */
    override suspend fun invoke(context: RoutingContext) {
        context.call.respond(QuestionsResponse(RecoveryService.configuredQuestions().map { QuestionDto(it.id, it.text) }))
    }
}
