/*
 * Serves and replaces a YAML config file over /api/config, with the path taken from CONFIG_PATH or
 * defaulting to config/config.yml. GET returns the file's contents, or 404 if the file is absent.
 * POST checks that the body parses to a YAML map and then overwrites the file with that body,
 * answering 400 for bad YAML and 500 for other failures.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.io.File
import kotlin.io.writeText
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

fun Route.configRouting() {
    route("/api/config") {
        get {
            // The POST handler uses the same lookup and default, so both handlers act on one file.
            val configPath = System.getenv("CONFIG_PATH") ?: "config/config.yml"
            val file = File(configPath)
            if (!file.exists()) {
                call.respond(HttpStatusCode.NotFound, mapOf("error" to "Config file not found"))
                return@get
            }
            call.respondFile(file)
        }

        post {
            try {
                val newConfigStr = call.receiveText()
                // Parsed only to validate the body before it replaces the config file
                val parsed = Yaml(SafeConstructor(LoaderOptions())).load<Any?>(newConfigStr) as? Map<*, *>
                // A scalar, list or empty body loads as a non-map or null and is rejected; for
                // example, a body of 42 gets 400.
                if (parsed == null) {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Invalid YAML data"))
                    return@post
                }
                val configPath = System.getenv("CONFIG_PATH") ?: "config/config.yml"
                val file = File(configPath)
                // The raw body text is written rather than the parsed map, so its comments and
                // formatting are kept.
                file.writeText(newConfigStr)
                call.respond(mapOf("success" to true))
            } catch (e: YAMLException) {
                call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Invalid YAML data"))
            } catch (e: Exception) {
                call.application.environment.log.error("Failed to save config", e)
                call.respond(HttpStatusCode.InternalServerError, mapOf("error" to "Failed to save configuration"))
            }
        }
    }
}
