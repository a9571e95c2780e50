// Stand-in for the Nebula CA, the "HQ" signing service of the gateways' Nebula overlay (not here), on 127.0.0.1 at the
// port of NEBULA_CA_URL (default 8791). It answers the requests nvr's NebulaCaClient sends, each with
// `Authorization: Bearer <sign token>` (401 otherwise):
//   GET  /health                {"ok":true,"lighthouse","pending":<requests waiting>,"uptimeSec"}
//   GET  /pending               [{"token","name","overlayIp","status":"pending"}]: the enrolment requests waiting
//   POST /approve {"token"}     signs that waiting request: status "approved" (404 when no request waits with it)
//   POST /revoke {"overlayIp"}  revokes the cert signed for that overlay IP: status "revoked" (404 when there is none)
// Enrolment requests (a gateway asking for a cert) are kept in memory; enrol(name, overlayIp) adds one with a fresh
// token. Start: NebulaCa(port, token) / stop() in tests, or main(): NEBULA_SIGN_TOKEN, and one request from
// NEBULA_STUB_ENROL=<name>=<overlayIp> (default "Demo Gateway=127.0.0.2", the edge agent stand-in).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class NebulaCa(port: Int, val token: String, val lighthouse: String = "127.0.0.1:4242") {
    class Request(val token: String, val name: String, val overlayIp: String) {
        @Volatile var status = "pending"
    }

    val requests = CopyOnWriteArrayList<Request>()
    private val startedAt = System.currentTimeMillis()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun enrol(name: String, overlayIp: String): Request =
        Request(UUID.randomUUID().toString().replace("-", ""), name, overlayIp).also { requests += it }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return reply(ex, 401, """{"error":"unauthorized"}""")
        val waiting = requests.filter { it.status == "pending" }
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /health" -> reply(ex, 200, buildJsonObject {
                put("ok", true)
                put("lighthouse", lighthouse)
                put("pending", waiting.size)
                put("uptimeSec", (System.currentTimeMillis() - startedAt) / 1000)
            }.toString())
            "GET /pending" -> reply(ex, 200, JsonArray(waiting.map { r ->
                buildJsonObject { put("token", r.token); put("name", r.name); put("overlayIp", r.overlayIp); put("status", r.status) }
            }).toString())
            "POST /approve", "POST /revoke" -> {
                val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
                    .getOrElse { JsonObject(emptyMap()) }
                val approve = ex.requestURI.path == "/approve"
                val key = (body[if (approve) "token" else "overlayIp"] as? JsonPrimitive)?.content
                val r = if (approve) waiting.firstOrNull { it.token == key }
                    else requests.firstOrNull { it.overlayIp == key && it.status == "approved" }
                if (r == null) return reply(ex, 404, """{"error":"no such request"}""")
                r.status = if (approve) "approved" else "revoked"
                println("${r.name} ${r.overlayIp}: ${r.status}")
                reply(ex, 200, """{"ok":true}""")
            }
            else -> reply(ex, 404, """{"error":"not found"}""")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main() {
    val port = System.getenv("NEBULA_CA_URL")?.let { URI(it).port }?.takeIf { it > 0 } ?: 8791
    val ca = NebulaCa(port, System.getenv("NEBULA_SIGN_TOKEN") ?: "")
    val (name, ip) = (System.getenv("NEBULA_STUB_ENROL") ?: "Demo Gateway=127.0.0.2").split("=", limit = 2)
    val r = ca.enrol(name, ip)
    println("Nebula CA stand-in on http://127.0.0.1:$port, waiting request ${r.token} ($name, $ip)")
    Thread.currentThread().join()
}
