/*
 * Registers every HTTP route group of the server inside one Ktor routing block. Groups placed
 * inside the authenticate block need a valid "auth-session" login, and all others are reachable
 * without one.
 */
package vn.syreno.nvr.plugins

import io.ktor.server.application.Application
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.routing
import vn.syreno.nvr.routes.bkavEventRouting
import vn.syreno.nvr.routes.cameraRouting
import vn.syreno.nvr.routes.cloudRouting
import vn.syreno.nvr.routes.configRouting
import vn.syreno.nvr.routes.devRouting
import vn.syreno.nvr.routes.eventsRouting
import vn.syreno.nvr.routes.frigateProxyRouting
import vn.syreno.nvr.routes.gatewayRouting
import vn.syreno.nvr.routes.integrationAdminRouting
import vn.syreno.nvr.routes.integrationRouting
import vn.syreno.nvr.routes.lockRouting
import vn.syreno.nvr.routes.onvifRouting
import vn.syreno.nvr.routes.onvifServerRouting
import vn.syreno.nvr.routes.otaRouting
import vn.syreno.nvr.routes.pushEventRouting
import vn.syreno.nvr.routes.scheduleRouting
import vn.syreno.nvr.routes.staticFilesRouting
import vn.syreno.nvr.routes.systemRouting

/**
 * Ktor resolves "auth-session" against the installed Authentication plugin, so a provider with
 * that name must be configured for the protected group to work.
 */
fun Application.configureRouting() {
    routing {
        // === PUBLIC (pre-auth) ===
        systemRouting()
        lockRouting()

        // === AUTH-PROTECTED ===
        authenticate("auth-session") {
            frigateProxyRouting()
            cameraRouting()
            scheduleRouting()
            configRouting()
            onvifRouting()
            gatewayRouting()
            integrationAdminRouting()
            eventsRouting()
            otaRouting()
        }

        // === PUBLIC ===
        devRouting()
        cloudRouting()
        integrationRouting()
        pushEventRouting()
        bkavEventRouting()
        onvifServerRouting()
        staticFilesRouting()        // registered last: static files and fallback
    }
}
