/*
 * Relays a response received from go2rtc back to the Ktor call that requested it. When invoked, it
 * copies headers first, then takes one of three paths: the "streams" body goes through
 * sanitizeRtspCredentials as JSON, other successes stream through unchanged, and failures are
 * logged and answered with only the status.
 */
package vn.syreno.nvr.routes

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.copyTo

internal class FrigateProxyGo2RtcResponseRelay(
    private val path: String,
    private val routingContext: RoutingContext
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        response.headers.forEach { key, values ->
            forwardHeader(key, values)
        }

        if (path == "streams") {
            // The whole body is buffered as text so it can be rewritten, and the upstream status
            // is kept even on errors.
            val raw = response.bodyAsText()
            val sanitized = sanitizeRtspCredentials(raw)
            routingContext.call.respondText(sanitized, ContentType.Application.Json, response.status)
            return
        }

        if (response.status.isSuccess()) {
            // The body is piped chunk by chunk rather than buffered, and the upstream content type
            // is reused.
            routingContext.call.respondBytesWriter(response.contentType(), response.status) {
                response.bodyAsChannel().copyTo(this)
            }
        } else {
            // The src query parameter is preferred for the log line; the path is the fallback.
            val src = routingContext.call.request.queryParameters["src"] ?: path
            val log = routingContext.call.application.environment.log
            log.warn("go2rtc error ${response.status.value} src=$src")
            // The upstream error body is dropped, so the client sees only the status code.
            routingContext.call.respond(response.status)
        }
    }

    private fun forwardHeader(key: String, values: List<String>) {
        // These framing headers are skipped because the respond calls set their own, and the
        // rewritten streams text can differ in length from the original.
        if (!key.equals(HttpHeaders.ContentType, ignoreCase = true) &&
            !key.equals(HttpHeaders.ContentLength, ignoreCase = true) &&
            !key.equals(HttpHeaders.TransferEncoding, ignoreCase = true)) {
            values.forEach { routingContext.call.response.header(key, it) }
        }
    }
}
