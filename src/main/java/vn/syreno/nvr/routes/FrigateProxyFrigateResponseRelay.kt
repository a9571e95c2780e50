/*
 * Relays an upstream client response back to the server call: upstream headers are copied except
 * the body-framing ones, then the body is streamed out under the upstream status and content type.
 */
package vn.syreno.nvr.routes

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.server.response.header
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.copyTo

internal class FrigateProxyFrigateResponseRelay(
    private val context: RoutingContext
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        // Content-Type is skipped because it is passed to respondBytesWriter instead, and
        // Content-Length and Transfer-Encoding are skipped because the server decides the framing
        // of its own streamed body.
        response.headers.entries().forEach { (key, values) ->
            if (!key.equals(HttpHeaders.ContentType, ignoreCase = true) &&
                !key.equals(HttpHeaders.ContentLength, ignoreCase = true) &&
                !key.equals(HttpHeaders.TransferEncoding, ignoreCase = true)) {
                // Each value of a repeated header is added separately, so multi-valued headers
                // keep all their values.
                values.forEach { value ->
                    context.call.response.header(key, value)
                }
            }
        }

        context.call.respondBytesWriter(contentType = response.contentType(), status = response.status) {
            // The body is copied channel to channel, so it is never held in memory as a whole.
            response.bodyAsChannel().copyTo(this)
        }
    }
}
