package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import vn.syreno.nvr.services.GatewayScanner

/** Runs a gateway scan and responds with the number of gateways found. */
internal class GatewayRoutingScanHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // Suspends until the scan completes, so the reply waits for the whole scan.
        val found = GatewayScanner.scanNow()

        context.call.respond(mapOf("found" to found))
    }
}
