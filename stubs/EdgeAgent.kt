// Stand-in for the edge agent, the program on a site gateway (a device across the ZeroTier/Nebula overlay, not here),
// on a loopback address of its own (default 127.0.0.2, inside ZT_SCAN_SUBNET 127.0.0.0/29). It answers the requests
// nvr's EdgeAgentClient sends, each with `Authorization: Bearer <token>` when a token is set (401 otherwise):
//   GET    /health                  status "ok", gatewayId, gatewayName, its address as zerotierIp/overlayIp, ztAddress,
//                                    agentPort, certExpiry, renewFails, uptimeSec and the cameras it proxies
//   POST   /discovery               sends a WS-Discovery Probe to its field LAN (fieldProbe, the ONVIF camera stand-in's
//                                    UDP port) and answers {"devices":[{ip,name,hardware,xaddrs}]} from the ProbeMatches
//                                    received within 1.5 s
//   GET    /cameras                 {"cameras":[{localIp,name,onvifPort,rtspPort}]}: the cameras its discoveries found,
//                                    with their proxy ports (0 while not proxied)
//   POST   /camera {localIp,name}   allocates the camera's proxy: two TCP ports on its address forwarding to the camera's
//                                    ONVIF port (from its XAddr, else 80) and to its RTSP port 554; answers that camera
//   DELETE /camera?localIp=         closes that camera's proxy (404 when it has none)
// State is kept in memory. Start: EdgeAgent(address, port, token, fieldProbe, …) / stop() in tests (certExpiry and
// renewFails settable), or main(): EDGE_AGENT_HOST (127.0.0.2), EDGE_AGENT_PORT (9797), EDGE_AGENT_TOKEN,
// ONVIF_DISCOVERY_TARGET (127.0.0.1:3703), EDGE_ZT_ADDRESS (a1b2c3d4e5); gateway gw-demo "Demo Gateway".
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class EdgeAgent(
    val address: String = "127.0.0.2",
    val port: Int = 9797,
    val token: String = "",
    val fieldProbe: String = "127.0.0.1:3703",
    val gatewayId: String = "gw-demo",
    val name: String = "Demo Gateway",
    val ztAddress: String = "a1b2c3d4e5",
) {
    @Volatile var certExpiry: String = Instant.now().plus(365, ChronoUnit.DAYS).toString()
    @Volatile var renewFails = 0

    /** A camera on the field LAN; [proxies] are its ONVIF and RTSP proxies while adopted. */
    class Camera(val localIp: String, var name: String, val onvifPort: Int) {
        @Volatile var proxies: List<Proxy> = emptyList()
    }

    /** A TCP port on the agent's address that forwards each connection to [host]:[targetPort]. */
    inner class Proxy(host: String, targetPort: Int) {
        private val socket = ServerSocket(0, 50, ip)
        val port: Int = socket.localPort

        init {
            thread(isDaemon = true, name = "edge-proxy-$port") {
                while (!socket.isClosed) {
                    val client = try { socket.accept() } catch (e: Exception) { break }
                    thread(isDaemon = true) {
                        client.use { c ->
                            runCatching {
                                Socket(host, targetPort).use { up ->
                                    val back = thread(isDaemon = true) {
                                        runCatching { up.getInputStream().copyTo(c.getOutputStream()); c.shutdownOutput() }
                                    }
                                    runCatching { c.getInputStream().copyTo(up.getOutputStream()); up.shutdownOutput() }
                                    back.join()
                                }
                            }
                        }
                    }
                }
            }
        }

        fun close() = socket.close()
    }

    val cameras = ConcurrentHashMap<String, Camera>()
    private val ip = InetAddress.getByName(address)
    private val startedAt = System.currentTimeMillis()
    private val server = HttpServer.create(InetSocketAddress(ip, port), 0)

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() {
        server.stop(0)
        cameras.values.forEach { c -> c.proxies.forEach { it.close() } }
    }

    private fun handle(ex: HttpExchange) {
        if (token.isNotEmpty() && ex.requestHeaders.getFirst("Authorization") != "Bearer $token")
            return reply(ex, 401, buildJsonObject { put("error", "unauthorized") })
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /health" -> reply(ex, 200, health())
            "POST /discovery" -> reply(ex, 200, buildJsonObject { put("devices", JsonArray(discover())) })
            "GET /cameras" -> reply(ex, 200, buildJsonObject { put("cameras", JsonArray(cameras.values.map { json(it) })) })
            "POST /camera" -> {
                val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
                val localIp = (body?.get("localIp") as? JsonPrimitive)?.content.orEmpty()
                if (localIp.isBlank()) return reply(ex, 400, buildJsonObject { put("error", "localIp required") })
                val cam = cameras.getOrPut(localIp) { Camera(localIp, "", 80) }
                (body?.get("name") as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }?.let { cam.name = it }
                synchronized(cam) {
                    if (cam.proxies.isEmpty()) cam.proxies = listOf(Proxy(localIp, cam.onvifPort), Proxy(localIp, 554))
                }
                println("proxy ${cam.localIp}: onvif $address:${cam.proxies[0].port} rtsp $address:${cam.proxies[1].port}")
                reply(ex, 200, json(cam))
            }
            "DELETE /camera" -> {
                val localIp = ex.requestURI.rawQuery.orEmpty().split("&").map { it.split("=", limit = 2) }
                    .firstOrNull { it[0] == "localIp" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
                val cam = cameras[localIp ?: ""]?.takeIf { it.proxies.isNotEmpty() }
                    ?: return reply(ex, 404, buildJsonObject { put("error", "no proxy for $localIp") })
                cam.proxies.forEach { it.close() }
                cam.proxies = emptyList()
                reply(ex, 200, buildJsonObject { put("deleted", true) })
            }
            else -> reply(ex, 404, buildJsonObject { put("error", "not found") })
        }
    }

    private fun json(c: Camera) = buildJsonObject {
        put("localIp", c.localIp)
        put("name", c.name)
        put("onvifPort", c.proxies.getOrNull(0)?.port ?: 0)
        put("rtspPort", c.proxies.getOrNull(1)?.port ?: 0)
    }

    private fun health() = buildJsonObject {
        put("status", "ok")
        put("gatewayId", gatewayId)
        put("gatewayName", name)
        put("zerotierIp", address)
        put("ztAddress", ztAddress)
        put("ztJoined", true)
        put("ztOnline", true)
        put("overlayIp", address)
        put("nebulaUp", true)
        put("certExpiry", certExpiry)
        put("renewFails", renewFails)
        put("agentPort", port)
        put("uptimeSec", (System.currentTimeMillis() - startedAt) / 1000)
        put("nginxOk", true)
        put("cameras", JsonArray(cameras.values.filter { it.proxies.isNotEmpty() }.map { json(it) }))
    }

    /** WS-Discovery on the field LAN: a Probe for NetworkVideoTransmitters, ProbeMatches collected for 1.5 s. */
    private fun discover(): List<JsonObject> {
        val (host, udpPort) = fieldProbe.split(":").let { it[0] to it[1].toInt() }
        val probe = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"" +
            " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"" +
            " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header><a:MessageID>uuid:${UUID.randomUUID()}</a:MessageID>" +
            "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>" +
            "</s:Header><s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body></s:Envelope>").toByteArray()
        val found = mutableListOf<JsonObject>()
        DatagramSocket(InetSocketAddress(ip, 0)).use { s ->
            s.send(DatagramPacket(probe, probe.size, InetSocketAddress(host, udpPort)))
            val until = System.currentTimeMillis() + 1500
            val buf = ByteArray(16384)
            while (true) {
                s.soTimeout = (until - System.currentTimeMillis()).toInt().takeIf { it > 0 } ?: break
                val pkt = DatagramPacket(buf, buf.size)
                try { s.receive(pkt) } catch (e: SocketTimeoutException) { break }
                val msg = String(pkt.data, 0, pkt.length)
                // A ProbeMatch without XAddrs is dropped, where a WS-Discovery client can send a
                // Resolve to learn them.
                val xaddrs = value(msg, "XAddrs")?.split(Regex("\\s+"))?.filter { it.isNotBlank() } ?: continue
                val scopes = value(msg, "Scopes").orEmpty().split(Regex("\\s+"))
                fun scope(key: String) = scopes.firstOrNull { it.startsWith("onvif://www.onvif.org/$key/") }
                    ?.substringAfter("/$key/")?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
                val xaddr = URI(xaddrs.first())
                val cam = cameras.getOrPut(xaddr.host) { Camera(xaddr.host, scope("name"), xaddr.port.takeIf { it > 0 } ?: 80) }
                if (cam.name.isBlank()) cam.name = scope("name")
                found += buildJsonObject {
                    put("ip", xaddr.host)
                    put("name", scope("name"))
                    put("hardware", scope("hardware"))
                    put("xaddrs", JsonArray(xaddrs.map { JsonPrimitive(it) }))
                }
            }
        }
        return found
    }

    private fun value(xml: String, tag: String) =
        Regex("<(?:\\w+:)?$tag(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?$tag>").find(xml)?.groupValues?.get(1)?.trim()

    private fun reply(ex: HttpExchange, code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main() {
    val agent = EdgeAgent(
        address = System.getenv("EDGE_AGENT_HOST") ?: "127.0.0.2",
        port = System.getenv("EDGE_AGENT_PORT")?.toIntOrNull() ?: 9797,
        token = System.getenv("EDGE_AGENT_TOKEN") ?: "",
        fieldProbe = System.getenv("ONVIF_DISCOVERY_TARGET") ?: "127.0.0.1:3703",
        ztAddress = System.getenv("EDGE_ZT_ADDRESS") ?: "a1b2c3d4e5",
    )
    println("Edge agent stand-in ${agent.gatewayId} on http://${agent.address}:${agent.port}, field LAN probe ${agent.fieldProbe}")
    Thread.currentThread().join()
}
