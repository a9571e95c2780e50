// Stand-in for a ZeroTier network controller's API (the controller of the gateways' overlay network, not here), on
// 127.0.0.1 at the port of ZT_CONTROLLER_URL (default 9993). It answers the requests nvr's ZtControllerClient sends,
// each with the header X-ZT1-Auth: <token> (401 otherwise), for its one network <nwid> (404 for another):
//   GET  /controller/network/<nwid>/member        {"<nodeId>":<revision>,…} for every member
//   GET  /controller/network/<nwid>/member/<id>   {"id","nwid","authorized","ipAssignments":[…],"revision"} (404 unknown)
//   POST /controller/network/<nwid>/member/<id>   sets the body's "authorized" (and "ipAssignments") on the member,
//                                                 adding it when new, as ZeroTier does; answers the member
// Members are kept in memory; join(nodeId, ip) adds an unauthorized one, as a node joining the network does.
// Start: ZtController(port, token, nwid) / stop() in tests, or main(): ZT_CONTROLLER_TOKEN, ZT_NETWORK_ID, and the
// members that joined, ZT_STUB_MEMBERS=<nodeId>=<ip>[,…] (default b2c3d4e5f6=127.0.0.3: a second gateway waiting to
// join; the edge agent stand-in answers on loopback anyway, so the scan finds it before any approval).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ZtController(port: Int, val token: String, val nwid: String) {
    data class Member(val authorized: Boolean, val ipAssignments: List<String>, val revision: Int)

    val members = ConcurrentHashMap<String, Member>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/controller/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun join(nodeId: String, ip: String) {
        members[nodeId] = Member(false, listOf(ip), 1)
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-ZT1-Auth") != token) return reply(ex, 401, "{}")
        val m = Regex("^/controller/network/([^/]+)/member(?:/([0-9a-f]{10}))?$").find(ex.requestURI.path)
        if (m == null || m.groupValues[1] != nwid) return reply(ex, 404, "{}")
        val id = m.groupValues[2]
        when {
            id.isEmpty() && ex.requestMethod == "GET" ->
                reply(ex, 200, JsonObject(members.mapValues { JsonPrimitive(it.value.revision) }).toString())
            id.isNotEmpty() && ex.requestMethod == "GET" -> members[id]?.let { reply(ex, 200, json(id, it)) } ?: reply(ex, 404, "{}")
            id.isNotEmpty() && ex.requestMethod == "POST" -> {
                val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
                    .getOrElse { return reply(ex, 400, "{}") }
                val old = members[id] ?: Member(false, emptyList(), 0)
                val new = Member(
                    body["authorized"]?.jsonPrimitive?.booleanOrNull ?: old.authorized,
                    body["ipAssignments"]?.jsonArray?.map { it.jsonPrimitive.content } ?: old.ipAssignments,
                    old.revision + 1,
                )
                members[id] = new
                println("member $id authorized=${new.authorized} ips=${new.ipAssignments}")
                reply(ex, 200, json(id, new))
            }
            else -> reply(ex, 405, "{}")
        }
    }

    private fun json(id: String, m: Member) = buildJsonObject {
        put("id", id)
        put("nwid", nwid)
        put("authorized", m.authorized)
        put("ipAssignments", JsonArray(m.ipAssignments.map { JsonPrimitive(it) }))
        put("revision", m.revision)
    }.toString()

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main() {
    val port = System.getenv("ZT_CONTROLLER_URL")?.let { URI(it).port }?.takeIf { it > 0 } ?: 9993
    val zt = ZtController(port, System.getenv("ZT_CONTROLLER_TOKEN") ?: "", System.getenv("ZT_NETWORK_ID") ?: "8056c2e21c000001")
    (System.getenv("ZT_STUB_MEMBERS") ?: "b2c3d4e5f6=127.0.0.3").split(",").filter { "=" in it }
        .forEach { zt.join(it.substringBefore("=").trim(), it.substringAfter("=").trim()) }
    println("ZeroTier controller stand-in on http://127.0.0.1:$port, network ${zt.nwid}, members ${zt.members}")
    Thread.currentThread().join()
}
