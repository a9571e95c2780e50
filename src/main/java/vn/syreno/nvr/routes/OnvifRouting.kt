/*
 * Serves HTTP routes for ONVIF discovery, PTZ control and single-camera probing, together with the
 * helpers they share. A network scan sends one WS-Discovery Probe over UDP and reads replies until
 * a timeout. It drops replies that come from the NVR itself, then parses scopes and XAddrs into
 * OnvifProbeResult entries with one entry per IP. PTZ routes turn a camera slug into connection
 * details through getCameraOnvifConfig, and the ptz_mode and ptz_enabled columns can answer or
 * block a request before OnvifSoapClient is called.
 */
package vn.syreno.nvr.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.yaml.snakeyaml.Yaml
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.RtspTransport
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.CryptoUtils
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID

/**
 * Parse raw JSON body to JsonObject, or return empty object if blank.
 */
internal fun parseJsonBody(body: String): JsonObject =
    if (body.isBlank()) JsonObject(emptyMap())
    else Json.parseToJsonElement(body).jsonObject

private fun getCameraOnvifConfig(slug: String): CameraOnvifConfig? {
    val dbRow = transaction {
        Cameras.selectAll().where { Cameras.slug eq slug }.firstOrNull()
    } ?: return null

    // The ONVIF port always comes from the database, because the config file only supplies the IP
    // and the credentials.
    val onvifPort = dbRow[Cameras.onvifPort]
    val dbIp = dbRow[Cameras.ip]?.takeIf { it.isNotBlank() }
    val dbUser = dbRow[Cameras.username]?.takeIf { it.isNotBlank() }
    val dbPassEnc = dbRow[Cameras.passwordEncrypted]?.takeIf { it.isNotBlank() }
    // If decryption fails, the password becomes null and the request does not fail.
    val dbPass = dbPassEnc?.let {
        runCatching { CryptoUtils.decrypt(it) }.getOrNull()
    }

    var urlIp: String? = null
    var urlUser: String? = null
    var urlPass: String? = null
    try {
        // The CONFIG_PATH environment variable overrides the default relative path. If the file is
        // missing or unreadable, the database values are used.
        val configPath = System.getenv("CONFIG_PATH") ?: "config/config.yml"
        val configFile = File(configPath)
        if (configFile.exists()) {
            @Suppress("UNCHECKED_CAST")
            val configData = configFile.readText()
                .let { Yaml().load<Map<String, Any>>(it) }
            val go2rtc = configData?.get("go2rtc") as? Map<*, *>
            val streams = go2rtc?.get("streams") as? Map<*, *>
            // Streams are listed under the slug key, and only the first entry of that list is
            // used.
            val slugStreams = streams?.get(slug) as? List<*>
            val mainUri = slugStreams?.firstOrNull()?.toString()
            if (mainUri != null) {
                // Everything after the last '#' is removed before the URI is parsed.
                val cleanUri = mainUri.substringBeforeLast("#")
                val parts = RtspTransport.parse(cleanUri)
                if (parts != null) {
                    urlIp = parts.host
                    // A trailing '@' is stripped so that only "user" or "user:pass" remains.
                    val creds = parts.creds.removeSuffix("@")
                    if (creds.isNotEmpty()) {
                        if (creds.contains(":")) {
                            urlUser = URLDecoder.decode(creds.substringBefore(":"), "UTF-8")
                            urlPass = URLDecoder.decode(creds.substringAfter(":"), "UTF-8")
                        } else {
                            // With no colon, the whole credential string is the username and the
                            // password is null, even if the database holds one.
                            urlUser = URLDecoder.decode(creds, "UTF-8")
                            urlPass = null
                        }
                    }
                }
            }
        }
    } catch (e: Throwable) {
        // Không đọc được config → dùng giá trị từ DB
    }

    // A blank IP from the URL falls back to the database IP. If no IP is found at all, the
    // function returns null, which callers report as 404.
    val ip = urlIp?.takeIf { it.isNotBlank() } ?: dbIp ?: return null
    val username = urlUser ?: dbUser ?: return null
    // The password always comes from the same source as the username, so a URL user with no
    // password is never paired with the database password.
    val password = if (urlUser != null) urlPass else dbPass

    return CameraOnvifConfig(ip, onvifPort, username, password)
}

/**
 * Tập IPv4 của các interface local; dùng để bỏ qua phản hồi probe từ chính NVR.
 */
private val localIpv4Addresses: Set<String> by lazy {
    // The set is built once, on first access, and cached for the life of the process. If
    // enumeration throws, it stays empty and only the scope markers can flag a reply as self.
    try {
        Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
            .flatMap { iface -> Collections.list(iface.inetAddresses).asSequence() }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .toSet()
    } catch (e: Exception) {
        AppLogger.warn(AppLogger.Module.CAMERA, "ONVIF_SCAN", "LOCAL_IP_ENUM_FAIL",
            "err=${e.message} — chỉ lọc self theo scope")
        emptySet()
    }
}

/**
 * Returns true if the reply carries one of the NVR scope markers, or if the source IP is a local
 * IPv4 address or in 127.x. A null sourceIp turns off the IP test.
 */
private fun isSelfProbeMatch(response: String, sourceIp: String?): Boolean {
    val selfScope = response.contains("aiview://type/NVRProxy") ||
        response.contains("aiview:NVRProxy") ||
        response.contains("urn:aiview:nvr")
    val selfIp = sourceIp != null && (localIpv4Addresses.contains(sourceIp) ||
        sourceIp.startsWith("127."))
    return selfScope || selfIp
}

/**
 * Trích xuất giá trị ONVIF scope: onvif://www.onvif.org/<type>/<value>
 * value được URL-decode; trả null nếu rỗng.
 */
private fun extractScope(scopes: String, key: String): String? {
    val prefix = "onvif://www.onvif.org/$key/"
    val scope = scopes.split(" ").firstOrNull { it.contains(prefix) } ?: return null
    val raw = scope.substringAfter(prefix)
    return runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw).takeIf { it.isNotBlank() }
}

/**
 * Trích xuất XAddrs (URI ONVIF DeviceService) → trả về port + scheme.
 */
private fun extractXAddrsPort(response: String): Pair<Int, Boolean> {
    val match = Regex("<[^:]+:XAddrs>(.*?)</[^:]+:XAddrs>", RegexOption.DOT_MATCHES_ALL)
        .find(response)?.groupValues?.get(1) ?: return Pair(80, false)
    val uriMatch = Regex("(https?)://[^:/\\s]+(?::(\\d+))?").find(match) ?: return Pair(80, false)
    val scheme = uriMatch.groupValues[1]
    val p = uriMatch.groupValues[2].toIntOrNull() ?: if (scheme.equals("https", ignoreCase = true)) 443 else 80
    return Pair(p, scheme.equals("https", ignoreCase = true))
}

/**
 * Standalone network scan implementation.
 */
suspend fun probeOnvifNetwork(timeoutMs: Long = 3000L): List<OnvifProbeResult> = withContext(Dispatchers.IO) {
    val results = mutableListOf<OnvifProbeResult>()
    // A new MessageID is made for each scan.
    val messageId = "uuid:${UUID.randomUUID()}"
    val probeMsg = """
        <?xml version="1.0" encoding="utf-8"?>
        <s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing">
            <s:Header>
                <a:Action s:mustUnderstand="1">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>
                <a:MessageID>$messageId</a:MessageID>
                <a:ReplyTo>
                    <a:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address>
                </a:ReplyTo>
                <a:To s:mustUnderstand="1">urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>
            </s:Header>
            <s:Body>
                <Probe xmlns="http://schemas.xmlsoap.org/ws/2005/04/discovery">
                    <d:Types xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dp0="http://www.onvif.org/ver10/network/wsdl">dp0:NetworkVideoTransmitter</d:Types>
                </Probe>
            </s:Body>
        </s:Envelope>
    """.trimIndent().toByteArray()

    try {
        // The use block closes the socket on every exit path.
        DatagramSocket().use { socket ->
            socket.soTimeout = 3000
            socket.broadcast = true

            // Đích probe: ONVIF_DISCOVERY_TARGET (host:port), mặc định nhóm multicast WS-Discovery.
            val target = System.getenv("ONVIF_DISCOVERY_TARGET")?.takeIf { it.isNotBlank() } ?: "239.255.255.250:3702"
            // The target is split at its last colon. A port that is not numeric throws inside the
            // outer try, so the scan returns an empty list.
            val address = InetAddress.getByName(target.substringBeforeLast(':'))
            val packet = DatagramPacket(probeMsg, probeMsg.size, address, target.substringAfterLast(':').toInt())
            socket.send(packet)

            // Replies longer than 4096 bytes are cut off at the buffer size.
            val receiveData = ByteArray(4096)
            val startTime = System.currentTimeMillis()

            // timeoutMs is only checked between receives, and each receive blocks for up to
            // soTimeout. One silent wait ends the scan, and a scan can run past timeoutMs by up to
            // one wait.
            while (System.currentTimeMillis() - startTime < timeoutMs) {
                try {
                    val receivePacket = DatagramPacket(receiveData, receiveData.size)
                    socket.receive(receivePacket)
                    val responseStr = String(receivePacket.data, 0, receivePacket.length)
                    // The source IP is passed to the self check only when the target is multicast.
                    // For a unicast target, only the scope markers filter out self replies.
                    val ip = receivePacket.address.hostAddress

                    // Bỏ qua phản hồi từ chính NVR (IP local hoặc scope NVRProxy).
                    if (isSelfProbeMatch(responseStr, ip.takeIf { address.isMulticastAddress })) {
                        AppLogger.info(AppLogger.Module.CAMERA, "ONVIF_SCAN", "SKIP_SELF",
                            "ip=$ip reason=nvr_proxy")
                        continue
                    }

                    // Newlines become spaces so that extractScope can split on spaces. If there is
                    // no Scopes element, the string is empty and every scope field falls back to
                    // its default.
                    val scopesRaw = Regex("<[^:]+:Scopes>(.*?)</[^:]+:Scopes>", RegexOption.DOT_MATCHES_ALL)
                        .find(responseStr)?.groupValues?.get(1)?.replace("\n", " ") ?: ""

                    val hardware = extractScope(scopesRaw, "hardware") ?: ""
                    val manufacturer = extractScope(scopesRaw, "manufacturer") ?: ""
                    val location = extractScope(scopesRaw, "location") ?: ""
                    // The name falls back first to the hardware scope, then to a fixed label.
                    val name = extractScope(scopesRaw, "name") ?: hardware.takeIf { it.isNotBlank() } ?: "Unknown ONVIF Device"
                    val (onvifPort, useHttps) = extractXAddrsPort(responseStr)

                    // If one IP answers more than once, its first reply is kept.
                    if (results.none { it.ip == ip }) {
                        results.add(OnvifProbeResult(ip, onvifPort, useHttps, name, hardware, manufacturer, location))
                    }
                } catch (e: SocketTimeoutException) {
                    // A receive timeout means no more replies are coming, so the loop stops
                    // instead of retrying.
                    break
                }
            }
        }
    } catch (e: Exception) {
        // Resolve, send and parse errors are logged, and whatever results were gathered before the
        // error are still returned.
        AppLogger.warn(AppLogger.Module.CAMERA, "ONVIF_SCAN", "PROBE_FAIL", "err=${e.message}")
    }

    return@withContext results
}

/**
 * Each call gives every device a new random UUID, so IDs are not stable across scans. The status
 * is always "online".
 */
internal suspend fun discoverOnvifDevices(): List<OnvifDevice> {
    val probedDevices = probeOnvifNetwork()
    return probedDevices.map { probed ->
        OnvifDevice(
            UUID.randomUUID().toString(),
            probed.name,
            probed.ip,
            "online",
            false
        )
    }
}

/**
 * Routes under /api/onvif go to handler objects, while the PTZ and probe routes are defined inline
 * below.
 */
fun Route.onvifRouting() {
    route("/api/onvif") {
        get("/scan", OnvifRoutingScanHandler())
        post("/add-device", OnvifRoutingAddDeviceHandler())
        get("/discover", OnvifRoutingDiscoverHandler())
        post("/ptz", OnvifRoutingPtzHandler())
        post("/test-connection", OnvifRoutingTestConnectionHandler())
    }

    // PTZ Camera Endpoints
    get("/api/cameras/{id}/ptz/capabilities") {
        // A missing path id gives 400.
        val slug = call.parameters["id"] ?: return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Missing camera id"))
        try {
            // Check local DB first for explicit ptz_mode override
            val dbMode: String? = transaction {
                Cameras.selectAll().where { Cameras.slug eq slug }.firstOrNull()?.get(Cameras.ptzMode)
            }

            // The database value is lowercased, so "ZOOM" matches. Any other value, including
            // "auto" or null, falls through to the live ONVIF query.
            when (dbMode?.lowercase()) {
                "full" -> {
                    // Skip ONVIF check — admin set as full PTZ
                    call.respond(mapOf("hasPtz" to true, "hasPanTilt" to true, "hasZoom" to true))
                    return@get
                }
                "none" -> {
                    call.respond(mapOf("hasPtz" to false, "hasPanTilt" to false, "hasZoom" to false))
                    return@get
                }
                "zoom" -> {
                    call.respond(mapOf("hasPtz" to true, "hasPanTilt" to false, "hasZoom" to true))
                    return@get
                }
            }

            // 'auto' or null → check ONVIF capabilities
            val config = getCameraOnvifConfig(slug)
            // This 404 also covers a camera whose row exists but has no usable IP or username.
            if (config == null) {
                return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "Camera not found"))
            }
            val capabilities = OnvifSoapClient.checkPtzCapability(config.ip, config.onvifPort, config.username, config.password)
            call.respond(capabilities)
        } catch (e: Exception) {
            // Errors are logged and answered with 200 and all capabilities false, not with an
            // error status.
            call.application.environment.log.warn("PTZ capability check failed for $slug: ${e.message}")
            call.respond(mapOf("hasPtz" to false, "hasPanTilt" to false, "hasZoom" to false))
        }
    }

    post("/api/cameras/{id}/ptz/move") {
        val slug = call.parameters["id"] ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Missing camera id"))
        try {
            val config = getCameraOnvifConfig(slug)
            if (config == null) {
                return@post call.respond(HttpStatusCode.NotFound, mapOf("error" to "Camera not found"))
            }

            // The body must be a JSON object, and a blank body throws, giving 500. Values are read
            // from the primitive's text, so 0.5 and "0.5" both work, and text that is not numeric
            // becomes 0.0.
            val bodyObj = Json.parseToJsonElement(call.receiveText()).jsonObject
            var pan = bodyObj["pan"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
            var tilt = bodyObj["tilt"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
            val zoom = bodyObj["zoom"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0

            // Skip PTZ commands if camera has ptz_mode=none or ptz_enabled=false
            val cameraRow = transaction { Cameras.selectAll().where { Cameras.slug eq slug }.firstOrNull() }
            // A missing row or a false flag blocks movement.
            val ptzEnabled = cameraRow?.get(Cameras.ptzEnabled) ?: false
            val ptzMode = cameraRow?.get(Cameras.ptzMode)?.lowercase()
            // A blocked move gets 204, not an error.
            if (!ptzEnabled || ptzMode == "none") {
                return@post call.respond(HttpStatusCode.NoContent)
            }

            // Zoom-only mode: zero out pan/tilt
            if (ptzMode == "zoom") {
                pan = 0.0
                tilt = 0.0
            }

            // Example: in zoom mode, pan 0.3 with zoom 0 becomes all zeros, so the camera is not
            // contacted and the reply is 204.
            if (pan == 0.0 && tilt == 0.0 && zoom == 0.0) {
                return@post call.respond(HttpStatusCode.NoContent)
            }

            // Callers use the cached lookup, so repeated moves do not each resolve the PTZ service
            // URL and profile token again.
            val (ptzServiceUrl, profileToken) = OnvifSoapClient.getPtzServiceUrlAndTokenCached(
                config.ip, config.onvifPort, config.username, config.password
            )
            OnvifSoapClient.continuousMove(ptzServiceUrl, profileToken, config.username, config.password, pan, tilt, zoom)
            call.respond(mapOf("success" to true))
        } catch (e: Exception) {
            call.application.environment.log.error("PTZ move failed for $slug", e)
            call.respond(HttpStatusCode.InternalServerError, mapOf("error" to (e.message ?: "PTZ move failed")))
        }
    }

    // Unlike move, stop does not check ptzEnabled or ptzMode.
    post("/api/cameras/{id}/ptz/stop") {
        val slug = call.parameters["id"] ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Missing camera id"))
        try {
            val config = getCameraOnvifConfig(slug)
            if (config == null) {
                return@post call.respond(HttpStatusCode.NotFound, mapOf("error" to "Camera not found"))
            }

            val (ptzServiceUrl, profileToken) = OnvifSoapClient.getPtzServiceUrlAndTokenCached(
                config.ip, config.onvifPort, config.username, config.password
            )
            OnvifSoapClient.stopMove(ptzServiceUrl, profileToken, config.username, config.password)
            call.respond(mapOf("success" to true))
        } catch (e: Exception) {
            call.application.environment.log.error("PTZ stop failed for $slug", e)
            call.respond(HttpStatusCode.InternalServerError, mapOf("error" to (e.message ?: "PTZ stop failed")))
        }
    }

    // Probe ONVIF camera
    post("/api/probe-onvif") {
        try {
            val bodyText = call.receiveText()
            val body = Json.parseToJsonElement(bodyText).jsonObject
            // A missing IP throws and becomes a 500 carrying this message. The port defaults to
            // 80, the user to "admin" and the password to an empty string.
            val ip = body["ip"]?.jsonPrimitive?.content ?: throw Exception("IP Address required")
            val port = body["port"]?.jsonPrimitive?.content?.toIntOrNull() ?: 80
            val username = body["username"]?.jsonPrimitive?.content ?: "admin"
            val password = body["password"]?.jsonPrimitive?.content ?: ""

            val deviceInfo = OnvifSoapClient.getDeviceInfoAndStream(ip, port, username, password)

            // Extract path from deviceInfo.rtspUrl
            val mainUrl = deviceInfo.rtspUrl
            val afterScheme = mainUrl.substringAfter("://")
            val afterCreds = afterScheme.substringAfterLast('@')
            val path = if (afterCreds.contains('/')) {
                afterCreds.substringAfter('/')
            } else {
                ""
            }

            // Each JsonPrimitive prints as a quoted, escaped JSON string, and a missing sub stream
            // is written as the literal null.
            val result = """
                {
                    "path": ${JsonPrimitive("/$path")},
                    "streamUri": ${JsonPrimitive(mainUrl)},
                    "subStreamUri": ${deviceInfo.subRtspUrl?.let { JsonPrimitive(it) } ?: "null"},
                    "deviceInfo": {
                        "Model": ${JsonPrimitive(deviceInfo.model)}
                    }
                }
            """.trimIndent()
            call.respondText(result, contentType = ContentType.Application.Json)
        } catch (e: Exception) {
            call.application.environment.log.error("Error probing ONVIF camera", e)
            call.respondText(
                text = """{"error":${JsonPrimitive(e.message.toString())}}""",
                contentType = ContentType.Application.Json,
                status = HttpStatusCode.InternalServerError
            )
        }
    }
}
