package vn.syreno.nvr.routes

import io.ktor.server.http.content.staticFiles
import io.ktor.server.routing.Route
import java.io.File

// Links handed out by SystemRouting (exports list, saved screenshots).
fun Route.staticFilesRouting() {
    staticFiles("/media/exports", File("/app/media/exports"))
    staticFiles("/media/screenshots", File("/app/media/screenshots"))
}
