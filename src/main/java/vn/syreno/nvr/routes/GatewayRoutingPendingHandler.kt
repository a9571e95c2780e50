package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import vn.syreno.nvr.services.GatewayService

/** Lists members waiting for approval from whichever overlay provider is configured. */
internal class GatewayRoutingPendingHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // Nebula is checked first. When both providers are configured, the ZeroTier list is never
        // consulted.
        if (GatewayService.nebulaConfigured()) {
            val pending = GatewayService.listPendingNebula().map { p ->
                PendingItem(
                    p.token,
                    // A blank name is replaced by the first 8 characters of the token.
                    p.name.ifBlank { p.token.take(8) },
                    listOf(p.overlayIp),
                )
            }
            context.call.respond(PendingResponse(true, "nebula", pending))
            return
        }
        if (GatewayService.controllerConfigured()) {
            val pending = GatewayService.listPending().map {
                // For ZeroTier, the node id fills both the id and the name slots.
                PendingItem(it.nodeId, it.nodeId, it.ipAssignments)
            }
            context.call.respond(PendingResponse(true, "zerotier", pending))
            return
        }
        // With neither provider configured, the reply is still 200: an empty list with the first
        // flag false.
        context.call.respond(PendingResponse(false, "none", emptyList()))
    }
}
