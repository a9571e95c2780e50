package vn.syreno.nvr.services

import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.module
import vn.syreno.nvr.routes.OnvifSoapClient

/**
 * nvr started as main() starts it, on ONVIF_HTTP_PORT (the run's PORT, from the pom) at the host its XAddr
 * names (a run's BIND_HOST); its WS-Discovery responder gets unicast probes on 127.0.0.1:3702.
 */
class OnvifServerServiceTest {
    companion object {
        val port = System.getenv("ONVIF_HTTP_PORT").toInt()
        init {
            File("data").deleteRecursively()
            embeddedServer(Netty, port = port, host = OnvifServerService.nvrIp(), module = { module() }).start(wait = false)
        }
        /** The responder's first reply; probes are resent until it listens. */
        val firstMatch: String = DatagramSocket().use { s ->
            s.soTimeout = 500
            repeat(40) {
                send(s, probe("uuid:${UUID.randomUUID()}"))
                try { return@use receive(s) } catch (_: SocketTimeoutException) {}
            }
            fail("no ProbeMatch from UDP 3702")
        }

        fun probe(id: String, types: String = "dn:NetworkVideoTransmitter") = """<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl"><s:Header><a:MessageID>$id</a:MessageID><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action></s:Header><s:Body><d:Probe><d:Types>$types</d:Types></d:Probe></s:Body></s:Envelope>"""

        fun send(s: DatagramSocket, msg: String) =
            s.send(DatagramPacket(msg.toByteArray(), msg.toByteArray().size, InetAddress.getByName("127.0.0.1"), 3702))

        fun receive(s: DatagramSocket): String =
            DatagramPacket(ByteArray(8192), 8192).also { s.receive(it) }.let { String(it.data, 0, it.length) }

        fun relatesTo(reply: String) = Regex("<a:RelatesTo>(.*?)</a:RelatesTo>").find(reply)?.groupValues?.get(1)
    }

    private suspend fun soap(url: String, body: String) = OnvifSoapClient.sendSoapPost(url, OnvifSoapClient.buildSoapRequest("", body))

    @Test
    fun `a probe's XAddr is nvr's device service, read by OnvifSoapClient`() = runBlocking {
        transaction {
            listOf("41", "42").forEach { ch -> Cameras.insert { it[slug] = "onvifsrv-$ch"; it[displayName] = "ONVIF $ch"; it[channelId] = ch } }
        }
        val xaddr = Regex("<d:XAddrs>(.*?)</d:XAddrs>").find(firstMatch)!!.groupValues[1]
        val url = URL(xaddr)
        assertEquals("http://${url.host}:$port/onvif/device_service", xaddr)

        val info = OnvifSoapClient.getDeviceInfoAndStream(url.host, url.port, "admin", null)
        assertEquals(listOf("Bkav", "NVR", "MediaProfile04101"), listOf(info.manufacturer, info.model, info.profileToken))
        assertEquals("rtsp://${url.host}:8554/41_main", info.rtspUrl)
        assertEquals("rtsp://${url.host}:8554/41_sub", info.subRtspUrl)

        val tokens = OnvifSoapClient.extractAllAttributes(soap(xaddr, "<trt:GetProfiles/>"), "Profiles", "token")
        assertEquals(listOf("MediaProfile04101", "MediaProfile04102", "MediaProfile04201", "MediaProfile04202"), tokens)
        val uris = tokens.map { OnvifSoapClient.extractValue(soap(xaddr, "<trt:GetStreamUri><trt:ProfileToken>$it</trt:ProfileToken></trt:GetStreamUri>"), "Uri") }
        assertEquals(listOf("41_main", "41_sub", "42_main", "42_sub").map { "rtsp://${url.host}:8554/$it" }, uris)

        val unknown = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(xaddr)).header("Content-Type", "application/soap+xml")
                .POST(HttpRequest.BodyPublishers.ofString(OnvifSoapClient.buildSoapRequest("", "<tds:SetHostname><tds:Name>x</tds:Name></tds:SetHostname>"))).build(),
            HttpResponse.BodyHandlers.ofString())
        assertEquals(400, unknown.statusCode())
        assertTrue(unknown.body().contains("<s:Fault>") && unknown.body().contains("Action not supported: SetHostname"), unknown.body())
    }

    @Test
    fun `probes of any type are answered, ProbeMatches and other messages are not`() {
        val hello = """<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery"><s:Header><a:MessageID>uuid:hello</a:MessageID><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Hello</a:Action></s:Header><s:Body><d:Hello/></s:Body></s:Envelope>"""
        val id = "uuid:${UUID.randomUUID()}"
        DatagramSocket().use { s ->
            s.soTimeout = 5_000
            // The responder's own ProbeMatches sent back and a Hello go unanswered: the first reply is the probe's.
            listOf(firstMatch, hello, probe(id, types = "tds:Device")).forEach { send(s, it) }
            val reply = receive(s)
            assertEquals(id, relatesTo(reply))
            assertTrue(reply.contains("<d:XAddrs>"))
        }
    }
}
