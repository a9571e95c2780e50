/*
 * Forwards an incoming request to the go2rtc API on port 1984, on the host named in frigateUrl.
 * The wildcard path and the query string are carried over, along with the method, the body and
 * most headers. FrigateProxyGo2RtcResponseRelay handles the response, and any exception thrown
 * during the call is turned into a 502 with an error map.
 */
package vn.syreno.nvr.routes

import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.queryString
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import java.net.URI

internal class FrigateProxyGo2RtcHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // Wildcard segments are joined back with "/", so the segments streams and cam1 give
        // "streams/cam1". When there is no path parameter, the path is empty.
        val path = context.call.parameters.getAll("path")?.joinToString("/") ?: ""
        val query = context.call.request.queryString()
        // The "?" is added only when a query exists, so an empty query leaves no trailing "?".
        val queryParams = if (query.isNotEmpty()) "?$query" else ""

        // Extract host from frigateUrl; go2rtc is reached on that host
        val frigateHost = URI(frigateUrl).host ?: "localhost"
        val targetUrl = "http://$frigateHost:1984/api/$path$queryParams"

        try {
            proxyClient.prepareRequest(targetUrl) {
                this.method = context.call.request.httpMethod

                headers {
                    for ((key, values) in context.call.request.headers.entries()) {
                        // Host is left for the client to set for the target. The framing headers
                        // and Upgrade are not copied, and Content-Type is applied through
                        // contentType() below.
                        if (!key.equals(HttpHeaders.Host, ignoreCase = true) &&
                            !key.equals(HttpHeaders.ContentLength, ignoreCase = true) &&
                            !key.equals(HttpHeaders.TransferEncoding, ignoreCase = true) && !key.equals(HttpHeaders.Upgrade, ignoreCase = true) &&
                            !key.equals(HttpHeaders.ContentType, ignoreCase = true)) {
                            for (value in values) {
                                append(key, value)
                            }
                        }
                    }
                }

                // The body is passed on as a channel instead of a byte array, so it streams
                // through without being buffered.
                val bodyBytes = context.call.receive<ByteReadChannel>()
                setBody(bodyBytes)
                context.call.request.contentType()?.let { contentType(it) }
            }.execute(FrigateProxyGo2RtcResponseRelay(path, context))
        } catch (e: Exception) {
            // Log with the requested source name, falling back to the path
            val src = context.call.request.queryParameters["src"] ?: path
            context.call.application.environment.log.error("Error proxying to go2rtc src=$src: ${e.message}")
            context.call.response.status(HttpStatusCode.BadGateway)
            context.call.respond(mapOf("error" to "Failed to connect to go2rtc"))
        }
    }
}
