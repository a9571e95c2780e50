// Stand-in for the cloud signaling server's HTTP API (the box's cloud_config domain:port, not reachable
// here), on 127.0.0.1 only. Answers the two requests SignalingHttpClient makes, both with Basic auth
// (401 without a user):
//   POST /p2p/api/sample/client/connect {"context":"signal.connect","type":"new","data":{"reference_id":<serial>}}
//        -> the device's peer and its MQTT transport: peer_id/client_id "nvr-<serial>", the broker of
//           MQTT_URL (default tcp://127.0.0.1:1883, the mosquitto nvr uses) with the Basic user/password,
//           and the topics p2p/<peer>/down ("received", the device reads) and p2p/<peer>/up ("send");
//           400 without a serial.
//   GET  /p2p/api/sample/server/resource/ices -> [] (no ICE servers: nvr leaves go2rtc's config alone).
// The server's side of the MQTT signalling (commands, sessions, offers) is played by the tests over mosquitto.
// Each handshake is kept in [CloudSignaling.handshakes] and printed.
// Run: mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.CloudSignalingKt
//      (port from CLOUD_SIGNALING_PORT, default 8790; nvr's cloud config: domain http://127.0.0.1, that port)
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class CloudSignaling(val port: Int, private val mqttUrl: String = System.getenv("MQTT_URL") ?: "tcp://127.0.0.1:1883") {
    data class Handshake(val user: String, val serial: String, val peerId: String, val subTopic: String, val pubTopic: String)

    val handshakes = CopyOnWriteArrayList<Handshake>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val basic = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
        val user = basic?.substringBefore(":").orEmpty()
        if (user.isBlank()) return reply(ex, 401, """{"error":"unauthorized"}""")
        val password = basic!!.substringAfter(":", "")
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /p2p/api/sample/server/resource/ices" -> reply(ex, 200, "[]")
            "POST /p2p/api/sample/client/connect" -> {
                val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
                val serial = ((body?.get("data") as? JsonObject)?.get("reference_id") as? JsonPrimitive)?.content
                if (serial.isNullOrBlank()) return reply(ex, 400, """{"error":"missing reference_id"}""")
                val peer = "nvr-$serial"
                val h = Handshake(user, serial, peer, "p2p/$peer/down", "p2p/$peer/up")
                handshakes += h
                println("connect user=$user serial=$serial -> peer=$peer")
                reply(ex, 200, buildJsonObject {
                    put("peer_id", peer)
                    putJsonObject("transports") {
                        putJsonArray("transport_infos") {
                            addJsonObject {
                                put("type", "mqtt")
                                putJsonObject("data") {
                                    putJsonObject("connect") {
                                        put("server", mqttUrl)
                                        put("client_id", peer)
                                        putJsonObject("auth") { putJsonObject("data") { put("username", user); put("password", password) } }
                                    }
                                    putJsonArray("functions") {
                                        addJsonObject { put("function", "received"); put("path", h.subTopic) }
                                        addJsonObject { put("function", "send"); put("path", h.pubTopic) }
                                    }
                                }
                            }
                        }
                    }
                }.toString())
            }
            else -> reply(ex, 404, """{"error":"not found"}""")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main() {
    val port = System.getenv("CLOUD_SIGNALING_PORT")?.toIntOrNull() ?: 8790
    CloudSignaling(port)
    println("Cloud signaling stand-in on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
