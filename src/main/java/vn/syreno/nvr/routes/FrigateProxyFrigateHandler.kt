/*
 * Forwards an incoming request to frigateUrl and keeps its path segments, query string, method,
 * headers and body. The forwarded request is sent through proxyClient, and the upstream response
 * goes to FrigateProxyFrigateResponseRelay. Any exception while building or executing the request
 * becomes a 502 reply carrying an error map.
 */
package vn.syreno.nvr.routes

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.queryString
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class FrigateProxyFrigateHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The "path" parameter can hold several segments, for example ["api","events"], which
            // are joined into "api/events". A missing parameter gives an empty path, so the target
            // becomes frigateUrl followed by "/".
            val pathParts = call.parameters.getAll("path") ?: emptyList()
            val path = pathParts.joinToString("/")
            // A query of "limit=5" becomes "?limit=5". An empty query adds nothing, so no bare "?"
            // is sent.
            val queryString = call.request.queryString().let { if (it.isNotEmpty()) "?$it" else "" }
            val targetUrl = "${frigateUrl}/$path$queryString"

            try {
                val requestBuilder = HttpRequestBuilder().apply {
                    url(targetUrl)
                    method = call.request.httpMethod

                    // Copy headers except the ones the client sets itself
                    headers {
                        // Content-Type is also skipped here because it is set separately below.
                        call.request.headers.forEach { name, values ->
                            if (!name.equals(HttpHeaders.Host, ignoreCase = true) &&
                                !name.equals(HttpHeaders.ContentLength, ignoreCase = true) &&
                                !name.equals(HttpHeaders.TransferEncoding, ignoreCase = true) && !name.equals(HttpHeaders.Upgrade, ignoreCase = true) &&
                                !name.equals(HttpHeaders.ContentType, ignoreCase = true)
                            ) {
                                values.forEach { append(name, it) }
                            }
                        }
                    }
                }

                // Handle body
                val bodyBytes = call.receiveChannel()
                // The body is passed on as a channel, so it is streamed rather than read into
                // memory first.
                requestBuilder.setBody(bodyBytes)

                val contentType = call.request.contentType()
                if (contentType != null) {
                    requestBuilder.contentType(contentType)
                }

                val statement = HttpStatement(requestBuilder, proxyClient)
                // The response stays open only while this handler runs, so the relay must finish
                // reading it here.
                statement.execute(FrigateProxyFrigateResponseRelay(this))
            } catch (e: Exception) {
                call.application.environment.log.error("Proxy error: ${e.message}", e)
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(mapOf("error" to "Proxy to Frigate failed", "details" to (e.message ?: "Unknown")))
            }
        }
    }
}
