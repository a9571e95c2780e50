/*
 * Runs a background WS-Discovery responder: start launches runLoop on the IO dispatcher, which
 * binds UDP 3702, joins the multicast group when it can, and answers each probe datagram with a
 * SOAP ProbeMatch sent straight back to the sender. buildProbeMatch takes its advertised address
 * from nvrIp and httpBase, so the LAN IP (or the BIND_HOST fallback) and ONVIF_HTTP_PORT decide
 * what clients see. A socket error closes the socket and rebinds after 10 s. stop cancels the job,
 * and the loop notices this within one receive timeout.
 */
package vn.syreno.nvr.services

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.AppLogger.Module

/**
 * ONVIF WS-Discovery responder.
 *
 * Listens on UDP multicast 239.255.255.250:3702 for WS-Discovery Probe
 * messages and answers each with a ProbeMatch whose XAddr points at the
 * ONVIF device service on this NVR's LAN address.
 */
object OnvifServerService {

    private const val MULTICAST_GROUP = "239.255.255.250"
    private const val DISCOVERY_PORT  = 3702

    /**
     * Handle of the launched loop, cancelled by stop; stop does nothing while it is null.
     */
    private var job: kotlinx.coroutines.Job? = null

    // --- Address helpers -----------------------------------------------

    // Without a LAN interface, the address nvr listens on (BIND_HOST, default 127.0.0.1 as in Application.kt).
    internal fun nvrIp() = vn.syreno.nvr.utils.NetUtils.lanIp()
        .ifEmpty { System.getenv("BIND_HOST")?.takeIf { it.isNotBlank() } ?: "127.0.0.1" }

    /**
     * An unset or non-numeric value falls back to 9000, for example "abc" gives 9000.
     */
    internal fun onvifHttpPort(): Int =
        System.getenv("ONVIF_HTTP_PORT")?.toIntOrNull() ?: 9000

    internal fun httpBase() = "http://${nvrIp()}:${onvifHttpPort()}"

    // --- Lifecycle -----------------------------------------------------

    fun start() {
        // The scope is not stored, so this job is the only handle that can cancel the loop.
        job = CoroutineScope(Dispatchers.IO).launch { runLoop() }
        AppLogger.info(Module.SYSTEM, "ONVIF_SERVER", "START",
            "WS-Discovery responder started on UDP $DISCOVERY_PORT")
    }

    fun stop() { job?.cancel() }

    // --- Discovery loop ------------------------------------------------

    private suspend fun runLoop() {
        // Each pass opens a fresh socket, so after a failure the loop rebinds until the coroutine
        // is cancelled.
        while (coroutineContext.isActive) {
            try {
                // use closes the socket on every exit, including exceptions, before the retry
                // delay runs.
                MulticastSocket(DISCOVERY_PORT).use { socket ->
                    socket.soTimeout = 5_000   // 5 s — allows cancellation checks
                    val group = InetAddress.getByName(MULTICAST_GROUP)
                    try {
                        socket.joinGroup(group)
                        AppLogger.info(Module.SYSTEM, "ONVIF_SERVER", "LISTENING",
                            "Joined $MULTICAST_GROUP:$DISCOVERY_PORT")
                    } catch (e: SocketException) {
                        // No multicast-capable interface (e.g. only lo): still answer unicast probes on this port.
                        AppLogger.warn(Module.SYSTEM, "ONVIF_SERVER", "LISTENING",
                            "Multicast join failed: ${e.message} — unicast probes only on UDP $DISCOVERY_PORT")
                    }

                    // The buffer is reused for every receive, and a datagram longer than 8192
                    // bytes is cut to the buffer size.
                    val buf = ByteArray(8192)
                    while (coroutineContext.isActive) {
                        try {
                            // A new packet per receive restores the full buffer length that the
                            // previous receive shrank.
                            val pkt = DatagramPacket(buf, buf.size)
                            socket.receive(pkt)

                            // Only the received bytes are decoded, using the platform default
                            // charset.
                            val msg = String(pkt.data, 0, pkt.length)
                            // Only respond to WS-Discovery Probe messages
                            if (msg.contains("Probe") && !msg.contains("ProbeMatches")) {
                                // Takes the first MessageID under any prefix, for example
                                // <w:MessageID>uuid:1</w:MessageID> gives uuid:1. A missing ID
                                // gets a random one so RelatesTo is never empty. The ProbeMatches
                                // check above keeps match replies, including this responder's own,
                                // from being answered.
                                val msgId = Regex("<[^:]+:MessageID[^>]*>(.*?)</[^:]+:MessageID>")
                                    .find(msg)?.groupValues?.get(1) ?: "uuid:${UUID.randomUUID()}"
                                // The reply is unicast to the probe's source address and port, not
                                // to the multicast group.
                                val response = buildProbeMatch(msgId).toByteArray()
                                socket.send(DatagramPacket(
                                    response, response.size,
                                    pkt.address, pkt.port
                                ))
                                AppLogger.info(Module.SYSTEM, "ONVIF_SERVER", "PROBE_MATCH",
                                    "Replied to ${pkt.address.hostAddress}:${pkt.port}")
                            }
                        } catch (_: SocketTimeoutException) {
                            // Normal — loop to check isActive
                        }
                    }
                    // Reached only when cancellation is seen between receives; when an exception
                    // leaves the block, the socket is closed without leaving the group.
                    socket.leaveGroup(group)
                }
            } catch (e: Exception) {
                // After cancellation the error is dropped with no delay, and the outer loop's
                // condition then ends the run.
                if (coroutineContext.isActive) {
                    AppLogger.warn(Module.SYSTEM, "ONVIF_SERVER", "ERROR",
                        "WS-Discovery error: ${e.message} — retry in 10s")
                    delay(10_000)
                }
            }
        }
    }

    /**
     * relatesTo echoes the probe's MessageID so the client can pair the reply with its request,
     * while each reply gets its own fresh MessageID.
     */
    private fun buildProbeMatch(relatesTo: String): String {
        val ip      = nvrIp()
        val xaddr   = "${httpBase()}/onvif/device_service"
        val msgId   = "uuid:${UUID.randomUUID()}"

        return """<?xml version="1.0" encoding="UTF-8"?>
<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"
            xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing"
            xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery"
            xmlns:dn="http://www.onvif.org/ver10/network/wsdl"
            xmlns:aiview="http://nvr-vendor.example/onvif">
  <s:Header>
    <a:MessageID>$msgId</a:MessageID>
    <a:RelatesTo>$relatesTo</a:RelatesTo>
    <a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>
    <a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action>
  </s:Header>
  <s:Body>
    <d:ProbeMatches>
      <d:ProbeMatch>
        <a:EndpointReference><a:Address>urn:aiview:nvr:${ip.replace(".", "-")}</a:Address></a:EndpointReference>
        <d:Types>dn:NetworkVideoTransmitter aiview:NVRProxy</d:Types>
        <d:Scopes>
          onvif://www.onvif.org/type/NetworkVideoTransmitter
          onvif://www.onvif.org/name/AIView%20NVR
          onvif://www.onvif.org/hardware/AIView-NVR
          aiview://type/NVRProxy
        </d:Scopes>
        <d:XAddrs>$xaddr</d:XAddrs>
        <d:MetadataVersion>1</d:MetadataVersion>
      </d:ProbeMatch>
    </d:ProbeMatches>
  </s:Body>
</s:Envelope>""".trimIndent()
    }
}
