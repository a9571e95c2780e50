/*
 * Installs ContentNegotiation with a kotlinx JSON codec, so routes can receive and respond with
 * @Serializable types.
 */
package vn.syreno.nvr.plugins

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import kotlinx.serialization.json.Json

fun Application.configureSerialization() {
    install(ContentNegotiation) {
        json(Json {
            // Extra request fields are skipped instead of failing decoding, and fields equal to
            // their defaults are still written.
            ignoreUnknownKeys = true
            encodeDefaults = true
        })
    }
}
