/*
 * Talks ONVIF SOAP over HTTP to IP cameras. It builds SOAP 1.2 envelopes with an optional
 * WS-Security UsernameToken digest header, posts them on the IO dispatcher, and pulls values out
 * of replies with regexes rather than an XML parser. Device setup calls GetDeviceInformation, then
 * GetCapabilities to find a service address, then GetProfiles and GetStreamUri on the media
 * service; the PTZ lookups follow the same pattern against the PTZ service. Each request gets its
 * own freshly generated header. Numeric service hosts reported by the device are rewritten to the
 * ip and port the caller used, and PTZ lookups can be memoised in a shared map.
 */
package vn.syreno.nvr.routes

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.syreno.nvr.services.RtspTransport

object OnvifSoapClient {

    /**
     * Maps "ip:port:username" to (PTZ service URL, first profile token); the password is not part
     * of the key, and nothing in this object removes entries.
     */
    private val ptzCache = ConcurrentHashMap<String, Pair<String, String>>()

    /**
     * Returns an s:Header block carrying a password digest, or an empty string so the envelope is
     * sent with no Security header at all. Because the nonce and timestamp are new on every call,
     * callers build a header per request instead of reusing one.
     */
    internal fun getOnvifAuthHeader(username: String, password: String?): String {
        // Null and "" are treated alike: no authentication is attempted.
        if (password.isNullOrEmpty()) return ""
        val nonceBytes = ByteArray(16)
        SecureRandom().nextBytes(nonceBytes)
        val nonceStr = Base64.getEncoder().encodeToString(nonceBytes)
        
        // Created is UTC with milliseconds, e.g. 2000-01-01T00:00:00.000Z; the same string goes
        // into both the digest and the Created element, so they must not be formatted twice.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val createdStr = sdf.format(Date())
        
        // PasswordDigest = Base64(SHA-1(raw nonce bytes + Created UTF-8 + password UTF-8)); the
        // nonce is hashed as its 16 raw bytes, not as its Base64 text.
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update(nonceBytes)
        digest.update(createdStr.toByteArray(Charsets.UTF_8))
        digest.update(password.toByteArray(Charsets.UTF_8))
        val pwDigestStr = Base64.getEncoder().encodeToString(digest.digest())
        
        return """
            <s:Header>
                <Security s:mustUnderstand="1" xmlns="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd">
                    <UsernameToken>
                        <Username>$username</Username>
                        <Password Type="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest">$pwDigestStr</Password>
                        <Nonce EncodingType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary">$nonceStr</Nonce>
                        <Created xmlns="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd">$createdStr</Created>
                    </UsernameToken>
                </Security>
            </s:Header>
        """.trimIndent()
    }

    /**
     * Wraps a body in an envelope that declares the s, tds, trt, tptz and tt prefixes the request
     * bodies below rely on; the header string is dropped in verbatim between Envelope and Body.
     */
    internal fun buildSoapRequest(authHeader: String, body: String): String {
        return """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"
            xmlns:tds="http://www.onvif.org/ver10/device/wsdl"
            xmlns:trt="http://www.onvif.org/ver10/media/wsdl"
            xmlns:tptz="http://www.onvif.org/ver20/ptz/wsdl"
            xmlns:tt="http://www.onvif.org/ver10/schema">
$authHeader
<s:Body>$body</s:Body>
</s:Envelope>""".trimIndent()
    }

    internal suspend fun sendSoapPost(urlStr: String, requestXml: String): String {
        // The actual HTTP exchange is delegated to OnvifSoapClientSoapPostRequest, run on
        // Dispatchers.IO so callers can stay on any coroutine context.
        return withContext(Dispatchers.IO, OnvifSoapClientSoapPostRequest(urlStr, requestXml))
    }

    internal fun extractValue(xml: String, tag: String): String? {
        // Matches the first element with this local name, with or without a namespace prefix, and
        // returns its trimmed text. The dot does not cross newlines, so a value split over lines
        // yields null; e.g. "<tt:Model>X1</tt:Model>" gives "X1".
        val regex = Regex("<(?:[a-zA-Z0-9]+:)?$tag>(.*?)</(?:[a-zA-Z0-9]+:)?$tag>")
        return regex.find(xml)?.groupValues?.get(1)?.trim()
    }

    private fun extractAttribute(xml: String, tag: String, attr: String): String? {
        // Returns the attribute from the first start tag whose name begins with tag; "Profiles"
        // would also match a longer name such as "ProfilesX".
        val regex = Regex("<(?:[a-zA-Z0-9]+:)?$tag[^>]*$attr=\"([^\"]+)\"")
        return regex.find(xml)?.groupValues?.get(1)?.trim()
    }

    internal fun extractAllAttributes(xml: String, tag: String, attr: String): List<String> {
        val regex = Regex("<(?:[a-zA-Z0-9]+:)?$tag[^>]*$attr=\"([^\"]+)\"")
        // Same pattern as extractAttribute but collects every match in document order, so index 0
        // is the main profile and index 1 the sub profile below.
        return regex.findAll(xml).map { it.groupValues[1].trim() }.toList()
    }

    /**
     * Returns the vendor, the model, the main RTSP URI from the first profile, and a sub-stream
     * URI from the second profile when one can be fetched. Any failure after the first request
     * propagates unchanged.
     */
    suspend fun getDeviceInfoAndStream(ip: String, port: Int = 80, username: String, password: String?): OnvifDeviceInfo {
        val baseUrl = "http://$ip:$port/onvif/device_service"
        
        // 1. Identify device (GetDeviceInformation)
        val authHeader = getOnvifAuthHeader(username, password)
        val getDeviceInfoReq = buildSoapRequest(authHeader, "<tds:GetDeviceInformation/>")
        // Only this first call is rewrapped, so bad credentials or a wrong port show up with this
        // hint; the original cause survives only as text.
        val deviceInfoRes = try {
            sendSoapPost(baseUrl, getDeviceInfoReq)
        } catch (e: Exception) {
            throw Exception("Failed to get device info, check credentials or ONVIF port. Error: ${e.message}")
        }
        
        val manufacturer = extractValue(deviceInfoRes, "Manufacturer") ?: "Unknown"
        val model = extractValue(deviceInfoRes, "Model") ?: "Unknown"
        
        // 2. Get Media service URL (GetCapabilities)
        val getCapReq = buildSoapRequest(getOnvifAuthHeader(username, password), "<tds:GetCapabilities><tds:Category>Media</tds:Category></tds:GetCapabilities>")
        val capRes = sendSoapPost(baseUrl, getCapReq)
        // Takes the first XAddr in the reply; with Category=Media that is the media service
        // address.
        val rawMediaUrl = extractValue(capRes, "XAddr") ?: throw Exception("Media service not found on device")
        // Replace the host of the media XAddr with the address used to reach the device.
        val mediaUrl = rawMediaUrl.replace(Regex("http://[0-9\\.]+(:[0-9]+)?"), "http://$ip:$port")
        
        // 3. List profiles (GetProfiles)
        val getProfilesReq = buildSoapRequest(getOnvifAuthHeader(username, password), "<trt:GetProfiles/>")
        // Profiles are requested from the rewritten media address, not from device_service.
        val profilesRes = sendSoapPost(mediaUrl, getProfilesReq)
        
        // Extract all profile tokens
        val allTokens = extractAllAttributes(profilesRes, "Profiles", "token")
        // Get first token
        val firstProfileToken = allTokens.firstOrNull() ?: throw Exception("No media profiles found")
        
        // 4. Get RTSP stream URI (GetStreamUri for the first token)
        val getStreamUriReq = buildSoapRequest(getOnvifAuthHeader(username, password), """
            <trt:GetStreamUri>
                <trt:StreamSetup>
                    <tt:Stream>RTP-Unicast</tt:Stream>
                    <tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport>
                </trt:StreamSetup>
                <trt:ProfileToken>$firstProfileToken</trt:ProfileToken>
            </trt:GetStreamUri>
        """.trimIndent())
        val streamUriRes = sendSoapPost(mediaUrl, getStreamUriReq)
        // First Uri element in the reply; a missing one aborts the whole lookup.
        val rawStreamUri = extractValue(streamUriRes, "Uri") ?: throw Exception("Could not retrieve Stream URI")
        // An empty but non-null password still goes through injectCredentials, although no auth
        // header was sent for it.
        val streamUri = if (password != null) RtspTransport.injectCredentials(rawStreamUri, username, password) else rawStreamUri

        // Attempt to retrieve the sub-stream from the second profile if available
        var subRtspUrl: String? = null
        // The sub-stream is optional: any error while fetching it leaves subRtspUrl null and the
        // main result is still returned.
        val secondToken = allTokens.getOrNull(1)
        if (secondToken != null) {
            try {
                val subAuthHeader = getOnvifAuthHeader(username, password)
                val subUriReq = buildSoapRequest(subAuthHeader, """
                    <trt:GetStreamUri>
                        <trt:StreamSetup>
                            <tt:Stream>RTP-Unicast</tt:Stream>
                            <tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport>
                        </trt:StreamSetup>
                        <trt:ProfileToken>$secondToken</trt:ProfileToken>
                    </trt:GetStreamUri>
                """.trimIndent())
                val subUriRes = sendSoapPost(mediaUrl, subUriReq)
                val subUri = extractValue(subUriRes, "Uri")
                if (subUri != null) {
                    subRtspUrl = if (password != null) RtspTransport.injectCredentials(subUri, username, password) else subUri
                }
            } catch (e: Exception) {
                // Safe to ignore
            }
        }
        
        // profileToken is the same first token that produced rtspUrl.
        return OnvifDeviceInfo(
            manufacturer = manufacturer,
            model = model,
            rtspUrl = streamUri,
            profileToken = firstProfileToken,
            subRtspUrl = subRtspUrl
        )
    }

    /**
     * A failed lookup throws out of getOrPut and stores nothing, so the next call retries. Two
     * concurrent first calls for one key may both run the lookup.
     */
    suspend fun getPtzServiceUrlAndTokenCached(ip: String, port: Int, username: String, password: String?): Pair<String, String> {
        val cacheKey = "$ip:$port:$username"
        return ptzCache.getOrPut(cacheKey) {
            getPtzServiceUrlAndToken(ip, port, username, password)
        }
    }

    /**
     * Returns (PTZ service URL, first media profile token) for ContinuousMove and Stop. It asks
     * for capabilities twice, once for PTZ and once for Media, with a fresh header each time.
     */
    suspend fun getPtzServiceUrlAndToken(ip: String, port: Int, username: String, password: String?): Pair<String, String> {
        val baseUrl = "http://$ip:$port/onvif/device_service"
        
        // 1. Get PTZ service URL (GetCapabilities, Category=PTZ)
        var authHeader = getOnvifAuthHeader(username, password)
        val capReq = buildSoapRequest(authHeader, "<tds:GetCapabilities><tds:Category>PTZ</tds:Category></tds:GetCapabilities>")
        val capRes = sendSoapPost(baseUrl, capReq)
        
        // Throws when the device reports no XAddr for the PTZ category.
        val ptzXAddr = extractValue(capRes, "XAddr") ?: throw Exception("PTZ service not found on this device")
        // Route the PTZ service through the device IP we connected to (see getDeviceInfoAndStream).
        val ptzUrl = ptzXAddr.replace(Regex("http://[0-9\\.]+(:[0-9]+)?"), "http://$ip:$port")
        
        // 2. Get Media Profile Token (GetProfiles)
        authHeader = getOnvifAuthHeader(username, password) // regenerate authHeader (uses new timestamp/nonce)
        val mediaCapReq = buildSoapRequest(authHeader, "<tds:GetCapabilities><tds:Category>Media</tds:Category></tds:GetCapabilities>")
        val mediaCapRes = sendSoapPost(baseUrl, mediaCapReq)
        val rawMediaUrl = extractValue(mediaCapRes, "XAddr") ?: throw Exception("Media service not found on device")
        val mediaUrl = rawMediaUrl.replace(Regex("http://[0-9\\.]+(:[0-9]+)?"), "http://$ip:$port")

        authHeader = getOnvifAuthHeader(username, password)
        val profilesReq = buildSoapRequest(authHeader, "<trt:GetProfiles/>")
        val profilesRes = sendSoapPost(mediaUrl, profilesReq)
        
        // Same as the first entry of extractAllAttributes, so it matches the main profile chosen
        // in getDeviceInfoAndStream.
        val profileToken = extractAttribute(profilesRes, "Profiles", "token") ?: throw Exception("No media profiles found")
        
        return Pair(ptzUrl, profileToken)
    }

    /**
     * Returns hasPtz, hasPanTilt and hasZoom and never throws. Every exception and every missing
     * piece collapses to all three false.
     */
    suspend fun checkPtzCapability(ip: String, port: Int, username: String, password: String?): Map<String, Boolean> {
        try {
            val baseUrl = "http://$ip:$port/onvif/device_service"
            
            // 1. Get PTZ service xaddr (GetCapabilities, Category=PTZ)
            var authHeader = getOnvifAuthHeader(username, password)
            val capReq = buildSoapRequest(authHeader, "<tds:GetCapabilities><tds:Category>PTZ</tds:Category></tds:GetCapabilities>")
            val capRes = sendSoapPost(baseUrl, capReq)
            
            val ptzXAddr = extractValue(capRes, "XAddr")
            // No PTZ XAddr means no PTZ service, reported without any further request.
            if (ptzXAddr.isNullOrBlank()) return mapOf("hasPtz" to false, "hasPanTilt" to false, "hasZoom" to false)
            val ptzUrl = ptzXAddr.replace(Regex("http://[0-9\\.]+(:[0-9]+)?"), "http://$ip:$port")
            
            // 2. Get PTZ Nodes (GetNodes)
            authHeader = getOnvifAuthHeader(username, password)
            val nodesReq = buildSoapRequest(authHeader, "<tptz:GetNodes/>")
            // In the reply, <tt:PTZNode token="n1"> counts as a node with a token, while <PTZNode>
            // alone does not.
            val nodesRes = sendSoapPost(ptzUrl, nodesReq)
            
            // A real node must carry an explicit token="..." attribute.
            val hasPtzNodeWithToken = Regex("<[^>:]*:?PTZNode[^>]+token\\s*=\\s*[\"'][^\"']+[\"']", RegexOption.IGNORE_CASE).containsMatchIn(nodesRes)
            
            // Determine if PTZ kinematic spaces are explicitly listed in the node xml
            val hasPanTilt = nodesRes.contains("PanTilt", ignoreCase = true)
            // These are plain substring checks over the whole reply, so the words anywhere, such
            // as inside a space URI, count.
            val hasZoom = nodesRes.contains("Zoom", ignoreCase = true)
            
            // hasPtz needs both a tokened node and at least one of the two spaces; otherwise all
            // flags are false even if one space word appeared.
            return if (hasPtzNodeWithToken && (hasPanTilt || hasZoom)) {
                mapOf(
                    "hasPtz" to true,
                    "hasPanTilt" to hasPanTilt,
                    "hasZoom" to hasZoom
                )
            } else {
                mapOf("hasPtz" to false, "hasPanTilt" to false, "hasZoom" to false)
            }
        } catch (e: Exception) {
            // Network errors, timeouts and auth failures all read as "no PTZ".
            return mapOf("hasPtz" to false, "hasPanTilt" to false, "hasZoom" to false)
        }
    }

    /**
     * Starts a velocity move that lasts until stopMove is called. Zero components are omitted from
     * Velocity.
     */
    suspend fun continuousMove(ptzUrl: String, profileToken: String, username: String, password: String?, pan: Double, tilt: Double, zoom: Double) {
        val authHeader = getOnvifAuthHeader(username, password)
        // Build a PTZ Velocity element that ONLY contains valid spaces (do not send empty <tt:PanTilt /> or <tt:Zoom />)
        val panTiltNode = if (pan == 0.0 && tilt == 0.0) "" else "<tt:PanTilt x=\"$pan\" y=\"$tilt\"/>"
        // E.g. pan=0.5, tilt=0.0, zoom=0.0 sends only <tt:PanTilt x="0.5" y="0.0"/>; all three
        // zero sends an empty Velocity.
        val zoomNode = if (zoom == 0.0) "" else "<tt:Zoom x=\"$zoom\"/>"
        
        // The PanTilt and Zoom elements use the tt prefix declared by buildSoapRequest.
        val body = """
            <tptz:ContinuousMove>
                <tptz:ProfileToken>$profileToken</tptz:ProfileToken>
                <tptz:Velocity>
                    $panTiltNode
                    $zoomNode
                </tptz:Velocity>
            </tptz:ContinuousMove>
        """.trimIndent()
        
        val req = buildSoapRequest(authHeader, body)
        sendSoapPost(ptzUrl, req)
    }

    // Probes pan/tilt support by sending a small PanTilt ContinuousMove and inspecting the reply:
    // a SOAP fault means the device has no PanTilt capability. Always stops after probing.
    suspend fun probePanTiltSupported(ptzUrl: String, profileToken: String, username: String, password: String?): Boolean {
        // The probe speed is a small fixed pan of 0.05, so any motion before the stop stays
        // slight.
        val authHeader = getOnvifAuthHeader(username, password)
        val body = """
            <tptz:ContinuousMove>
                <tptz:ProfileToken>$profileToken</tptz:ProfileToken>
                <tptz:Velocity><tt:PanTilt x="0.05" y="0.0"/></tptz:Velocity>
            </tptz:ContinuousMove>
        """.trimIndent()
        // The finally block runs stopMove on both paths, including the early return false after an
        // exception. A failing stop is swallowed by runCatching so it cannot change the probe
        // result.
        val resp = try {
            sendSoapPost(ptzUrl, buildSoapRequest(authHeader, body))
        } catch (e: Exception) {
            return false
        } finally {
            // Best-effort stop regardless of outcome.
            runCatching { stopMove(ptzUrl, profileToken, username, password) }
        }
        // A reply counts as refused if it contains any of the three markers, case-insensitive;
        // otherwise pan/tilt is taken as supported.
        val faulted = resp.contains("Fault", ignoreCase = true) ||
            resp.contains("out of bounds", ignoreCase = true) ||
            resp.contains("NotSupported", ignoreCase = true)
        return !faulted
    }

    /**
     * Halts both pan/tilt and zoom for the profile in one request. Its errors propagate to the
     * caller.
     */
    suspend fun stopMove(ptzUrl: String, profileToken: String, username: String, password: String?) {
        val authHeader = getOnvifAuthHeader(username, password)
        val body = """
            <tptz:Stop>
                <tptz:ProfileToken>$profileToken</tptz:ProfileToken>
                <tptz:PanTilt>true</tptz:PanTilt>
                <tptz:Zoom>true</tptz:Zoom>
            </tptz:Stop>
        """.trimIndent()
        
        val req = buildSoapRequest(authHeader, body)
        sendSoapPost(ptzUrl, req)
    }
}
