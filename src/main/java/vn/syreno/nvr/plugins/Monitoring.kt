/*
 * Installs Ktor call logging so each request matching the filter is logged at INFO level.
 */
package vn.syreno.nvr.plugins

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.calllogging.CallLogging
import io.ktor.server.request.uri
import org.slf4j.event.Level

fun Application.configureMonitoring() {
    install(CallLogging) {
        level = Level.INFO
        // Only calls whose request URI starts with a slash are logged.
        filter { call ->
            call.request.uri.startsWith("/")
        }
    }
}
