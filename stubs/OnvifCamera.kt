// Stand-in for an ONVIF IP camera (a device on the LAN, not here), on 127.0.0.1 only. It answers the requests
// nvr's OnvifSoapClient and OnvifCameraClient send, SOAP 1.2 POSTed to any /onvif/* path, by body element:
//   GetDeviceInformation  Manufacturer, Model, FirmwareVersion, SerialNumber, HardwareId
//   GetCapabilities       the XAddr of the asked Category only (Device, Media, PTZ when the camera has PTZ; All),
//                         at the address:port the request came to
//   GetProfiles           two profiles, Profile_1 (main) and Profile_2 (sub)
//   GetStreamUri          rtsp://<address>:<rtspPort>/Streaming/Channels/10<n> of the asked ProfileToken
//   GetNodes              a PTZNode with pan/tilt and zoom velocity spaces
//   ContinuousMove, Stop  kept in [OnvifCamera.ptzCommands] and printed; velocities outside [-1, 1] are refused
// Each request must carry a WS-Security UsernameToken whose PasswordDigest = Base64(SHA-1(nonce + created +
// password)) matches the camera's user and password and whose nonce it has not seen before, else 400 with a
// ter:NotAuthorized fault; other faults are 400 too (unknown profile, no PTZ, unknown request).
// WS-Discovery: a UDP Probe (Types empty or NetworkVideoTransmitter) to 127.0.0.1:<discoveryPort> gets a
// ProbeMatch to its sender, with XAddrs and onvif:// scopes (name, hardware, manufacturer).
// Start: OnvifCamera(httpPort, user, password, discoveryPort) / stop() in tests, or main(): the HTTP port of
// ONVIF_DEFAULT_ENDPOINT (default 8899), the UDP port of ONVIF_DISCOVERY_TARGET (default 3703), user admin,
// password admin.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Every HTTP request goes through handle, which reads the whole body, runs authenticate, takes the
 * operation from the first element inside Body and has answer build the reply fragment. It then
 * wraps that fragment, or the subcode and reason of a Fault, in one SOAP envelope. A Fault thrown
 * by authenticate, profileOf, velocity or answer becomes a 400 reply. Discovery runs on its own
 * daemon thread and shares only name, model, manufacturer and the endpoint uuid with the HTTP
 * side.
 */
class OnvifCamera(
    val httpPort: Int,
    val user: String = "admin",
    val password: String = "admin",
    discoveryPort: Int? = null,
    val name: String = "StubCam",
    val ptz: Boolean = true,
    val rtspPort: Int = 554,
) {
    data class PtzCommand(val op: String, val token: String, val pan: Double? = null, val tilt: Double? = null, val zoom: Double? = null)

    val manufacturer = "StubVision"
    val model = "SV-PTZ200"
    val profiles = listOf("Profile_1", "Profile_2")
    val ptzCommands = CopyOnWriteArrayList<PtzCommand>()
    private val uuid = UUID.randomUUID()
    private val nonces = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(loopback, httpPort), 0)
    private val udp = discoveryPort?.let { DatagramSocket(InetSocketAddress(loopback, it)) }

    init {
        server.createContext("/onvif/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        udp?.let { s -> thread(isDaemon = true, name = "onvif-discovery-$httpPort") { discovery(s) } }
    }

    fun stop() {
        server.stop(0)
        udp?.close()
    }

    private class Fault(val code: String, val reason: String) : Exception(reason)

    private fun value(xml: String, tag: String) =
        Regex("<(?:\\w+:)?$tag(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?$tag>").find(xml)?.groupValues?.get(1)?.trim()

    private fun attr(xml: String, tag: String, name: String) =
        Regex("<(?:\\w+:)?$tag\\s[^>]*\\b$name=\"([^\"]*)\"").find(xml)?.groupValues?.get(1)

    private fun handle(ex: HttpExchange) {
        val req = ex.requestBody.readBytes().decodeToString()
        val local = ex.localAddress
        val base = "http://${local.address.hostAddress}:${local.port}/onvif"
        val (code, body) = try {
            if (ex.requestMethod != "POST") throw Fault("ter:ActionNotSupported", "POST only")
            authenticate(req)
            val op = Regex("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").find(req)?.groupValues?.get(1)
            200 to answer(op, req, base, local.address.hostAddress)
        } catch (f: Fault) {
            400 to "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>${f.code}</s:Value></s:Subcode></s:Code>" +
                "<s:Reason><s:Text xml:lang=\"en\">${f.reason}</s:Text></s:Reason></s:Fault>"
        }
        val bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"" +
            " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"" +
            " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"" +
            " xmlns:ter=\"http://www.onvif.org/ver10/error\">\n<s:Body>$body</s:Body>\n</s:Envelope>\n").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/soap+xml; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** WS-Security UsernameToken with PasswordDigest against the camera's own user and password. */
    private fun authenticate(req: String) {
        if (password.isEmpty()) return
        val username = value(req, "Username")
        val digest = value(req, "Password")
        val nonce = value(req, "Nonce")
        val created = value(req, "Created")
        if (username == null || digest == null || nonce == null || created == null)
            throw Fault("ter:NotAuthorized", "Sender not Authorized")
        val sha = MessageDigest.getInstance("SHA-1")
        sha.update(runCatching { Base64.getDecoder().decode(nonce) }.getOrElse { throw Fault("ter:NotAuthorized", "Sender not Authorized") })
        sha.update(created.toByteArray())
        sha.update(password.toByteArray())
        if (username != user || Base64.getEncoder().encodeToString(sha.digest()) != digest || !nonces.add(nonce))
            throw Fault("ter:NotAuthorized", "Sender not Authorized")
    }

    private fun profileOf(req: String): Int {
        val token = value(req, "ProfileToken") ?: throw Fault("ter:InvalidArgVal", "No ProfileToken")
        return profiles.indexOf(token).takeIf { it >= 0 } ?: throw Fault("ter:InvalidArgVal", "No such profile: $token")
    }

    private fun velocity(v: String?): Double? = v?.let {
        it.toDoubleOrNull()?.takeIf { d -> d in -1.0..1.0 } ?: throw Fault("ter:InvalidArgVal", "Velocity out of bounds: $it")
    }

    /**
     * GetStreamUri ignores the request's StreamSetup, so every stream type and transport gets the
     * same RTSP URI.
     */
    private fun answer(op: String?, req: String, base: String, ip: String): String = when (op) {
        "GetDeviceInformation" -> "<tds:GetDeviceInformationResponse><tds:Manufacturer>$manufacturer</tds:Manufacturer>" +
            "<tds:Model>$model</tds:Model><tds:FirmwareVersion>V5.7.3 build 240101</tds:FirmwareVersion>" +
            "<tds:SerialNumber>SV$httpPort-$user</tds:SerialNumber><tds:HardwareId>SVH-200</tds:HardwareId></tds:GetDeviceInformationResponse>"
        "GetCapabilities" -> {
            val category = value(req, "Category") ?: "All"
            val services = listOfNotNull("Device" to "device_service", "Media" to "media_service", ("PTZ" to "ptz_service").takeIf { ptz })
                .filter { category == "All" || it.first == category }
            "<tds:GetCapabilitiesResponse><tds:Capabilities>" +
                services.joinToString("") { (c, path) -> "<tt:$c><tt:XAddr>$base/$path</tt:XAddr></tt:$c>" } +
                "</tds:Capabilities></tds:GetCapabilitiesResponse>"
        }
        "GetProfiles" -> "<trt:GetProfilesResponse>" + profiles.mapIndexed { i, t ->
            "<trt:Profiles token=\"$t\" fixed=\"true\"><tt:Name>${if (i == 0) "mainStream" else "subStream"}</tt:Name></trt:Profiles>"
        }.joinToString("") + "</trt:GetProfilesResponse>"
        "GetStreamUri" -> "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://$ip:$rtspPort/Streaming/Channels/10${profileOf(req) + 1}</tt:Uri>" +
            "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>" +
            "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>"
        "GetNodes" -> if (!ptz) throw Fault("ter:ActionNotSupported", "PTZ is not supported") else
            "<tptz:GetNodesResponse><tptz:PTZNode token=\"PTZNode_1\" FixedHomePosition=\"false\"><tt:Name>PTZ</tt:Name>" +
                "<tt:SupportedPTZSpaces><tt:ContinuousPanTiltVelocitySpace><tt:URI>http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace</tt:URI></tt:ContinuousPanTiltVelocitySpace>" +
                "<tt:ContinuousZoomVelocitySpace><tt:URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace</tt:URI></tt:ContinuousZoomVelocitySpace>" +
                "</tt:SupportedPTZSpaces><tt:MaximumNumberOfPresets>255</tt:MaximumNumberOfPresets></tptz:PTZNode></tptz:GetNodesResponse>"
        "ContinuousMove" -> {
            if (!ptz) throw Fault("ter:ActionNotSupported", "PTZ is not supported")
            val token = profiles[profileOf(req)]
            // The request's Timeout is ignored and the move is only recorded, whereas ONVIF
            // ContinuousMove ends the movement when its Timeout runs out.
            ptzCommands += PtzCommand("move", token, velocity(attr(req, "PanTilt", "x")), velocity(attr(req, "PanTilt", "y")),
                velocity(attr(req, "Zoom", "x"))).also { println(it) }
            "<tptz:ContinuousMoveResponse/>"
        }
        "Stop" -> {
            if (!ptz) throw Fault("ter:ActionNotSupported", "PTZ is not supported")
            // The PanTilt and Zoom flags of an ONVIF Stop, which choose what to halt, are ignored
            // here.
            ptzCommands += PtzCommand("stop", profiles[profileOf(req)]).also { println(it) }
            "<tptz:StopResponse/>"
        }
        else -> throw Fault("ter:ActionNotSupported", "Not supported: $op")
    }

    private fun discovery(socket: DatagramSocket) {
        val buf = ByteArray(8192)
        while (!socket.isClosed) {
            val pkt = DatagramPacket(buf, buf.size)
            try { socket.receive(pkt) } catch (e: Exception) { break }
            val msg = String(pkt.data, 0, pkt.length)
            val types = value(msg, "Types") ?: ""
            // Probe Scopes are never matched, unlike WS-Discovery, where a target answers only
            // when all probed scopes match.
            if (!Regex("<(?:\\w+:)?Probe[\\s>]").containsMatchIn(msg) || (types.isNotEmpty() && "NetworkVideoTransmitter" !in types)) continue
            val reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"" +
                " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"" +
                " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header><a:MessageID>uuid:${UUID.randomUUID()}</a:MessageID>" +
                "<a:RelatesTo>${value(msg, "MessageID") ?: ""}</a:RelatesTo><a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>" +
                "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header><s:Body><d:ProbeMatches><d:ProbeMatch>" +
                "<a:EndpointReference><a:Address>urn:uuid:$uuid</a:Address></a:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types>" +
                "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/Profile/Streaming onvif://www.onvif.org/name/$name" +
                " onvif://www.onvif.org/hardware/$model onvif://www.onvif.org/manufacturer/$manufacturer</d:Scopes>" +
                "<d:XAddrs>http://${loopback.hostAddress}:$httpPort/onvif/device_service</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>" +
                "</d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>").toByteArray()
            runCatching { socket.send(DatagramPacket(reply, reply.size, pkt.socketAddress)) }
        }
    }
}

fun main() {
    val httpPort = System.getenv("ONVIF_DEFAULT_ENDPOINT")?.let { URI(it).port }?.takeIf { it > 0 } ?: 8899
    val udpPort = System.getenv("ONVIF_DISCOVERY_TARGET")?.substringAfterLast(':')?.toIntOrNull() ?: 3703
    OnvifCamera(httpPort, discoveryPort = udpPort)
    println("ONVIF camera stand-in on http://127.0.0.1:$httpPort/onvif/device_service (admin/admin), WS-Discovery on udp 127.0.0.1:$udpPort")
    Thread.currentThread().join()
}
