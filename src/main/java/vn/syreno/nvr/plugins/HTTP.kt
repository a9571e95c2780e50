package vn.syreno.nvr.plugins

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.forwardedheaders.XForwardedHeaders

// Proxy trên chính máy (nginx): kết nối từ loopback; "localhost" là địa chỉ của test host Ktor.
private val localProxies = setOf("127.0.0.1", "0:0:0:0:0:0:0:1", "localhost")

// nvr chạy sau nginx: lấy IP client thật từ X-Real-IP, không có thì X-Forwarded-For, cho request.origin, chỉ khi kết
// nối đến từ proxy trên máy; là phần tử cuối do proxy thêm vào (bỏ qua proxy loopback), không phải phần tử đầu client tự gửi.
fun Application.configureHTTP() {
    install(XForwardedHeaders) {
        // Index 0 makes X-Real-IP take priority over X-Forwarded-For.
        forHeaders.add(0, "X-Real-IP")
        extractEdgeProxy { origin, headers ->
            if (origin.remoteAddress !in localProxies) return@extractEdgeProxy
            val client = headers.forHeader?.split(",")?.map { it.trim() }?.lastOrNull { it !in localProxies && it.isNotBlank() }
            client?.let { origin.remoteHost = it; origin.remoteAddress = it }
        }
    }
}
