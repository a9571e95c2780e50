package vn.syreno.nvr.plugins

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.forwardedheaders.XForwardedHeaders

// nvr chạy sau nginx: lấy IP client thật từ X-Forwarded-* cho request.origin.
fun Application.configureHTTP() {
    install(XForwardedHeaders)
}
