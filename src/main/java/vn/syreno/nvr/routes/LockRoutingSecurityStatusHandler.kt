/*
 * Reports the lock's recovery setup: whether a recovery code exists and when it was created, plus
 * the configured questions sent as id and text only, with a flag that is true when that list is
 * non-empty.
 */
package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.RecoveryService

internal class LockRoutingSecurityStatusHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val (exists, createdAt) = RecoveryService.status()
        val qs = RecoveryService.configuredQuestions()
        routingContext.call.respond(
            SecurityStatusResponse(
                exists,
                createdAt,
                qs.isNotEmpty(),
                qs.map { QuestionDto(it.id, it.text) }
            )
        )
    }
}
