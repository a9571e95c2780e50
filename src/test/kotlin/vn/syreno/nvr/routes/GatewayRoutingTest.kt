package vn.syreno.nvr.routes

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory
import stubs.EdgeAgent
import stubs.FrigateStub
import stubs.NebulaCa
import stubs.OnvifCamera
import stubs.ZtController
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.GatewayMonitor
import vn.syreno.nvr.services.GatewayScanner
import vn.syreno.nvr.setEnv

class GatewayRoutingTest {
    private fun JsonElement.str(key: String) = jsonObject[key]!!.jsonPrimitive.content
    private fun JsonElement.items(key: String) = jsonObject[key]!!.jsonArray

    @Test
    fun `agent found by a loopback scan, approved through ZeroTier and Nebula, camera adopted and removed, off-on alerts, revoked, deleted`() = runBlocking {
        val alerts = ListAppender<ILoggingEvent>().apply { start() }
        (LoggerFactory.getLogger("GatewayLog") as Logger).addAppender(alerts)
        fun alertKeys() = alerts.list.map { it.formattedMessage.split("] [")[2].substringBefore("]") }
        File("config").mkdirs()
        File("config/config.yml").writeText("cameras: {}\ngo2rtc:\n  streams: {}\n")
        FrigateStub.start()
        val cam = OnvifCamera(8899, "admin", "i8pass", discoveryPort = 3703, name = "I8Cam")
        val zt = ZtController(9993, "zt-test-token", "8056c2e21c000001").apply { join("8a8b8c8d8e", "127.0.0.2") }
        val ca = NebulaCa(8791, "nebula-test-token")
        val enrolment = ca.enrol("I8 Gateway", "127.0.0.2")
        fun startAgent() = EdgeAgent("127.0.0.2", 9797, "agent-test-token", "127.0.0.1:3703", "i8-gw", "I8 Gateway", "8a8b8c8d8e")
        var agent = startAgent()
        val client = NvrTestApp.client()
        client.post("/api/lock/setup") { json("""{"pattern":"1234"}""") }
        // Set after the start, so the scanner and monitor loops stay off: their passes are driven below
        setEnv("ZT_SCAN_SUBNET", "127.0.0.0/29")
        setEnv("GATEWAY_SCAN_INTERVAL_SEC", "1")

        // ZeroTier (no Nebula sign token): the pending member approved at the controller, then found by the scan
        assertEquals(listOf("true", "zerotier"), client.get("/api/gateways/hq").json().let { listOf(it.str("configured"), it.str("overlay")) })
        val member = client.get("/api/gateways/pending").json().items("members").single()
        assertEquals(listOf("8a8b8c8d8e", "127.0.0.2"), listOf(member.str("id"), member.items("detail").single().jsonPrimitive.content))
        assertEquals(HttpStatusCode.OK, client.post("/api/gateways/pending/8a8b8c8d8e/approve").status)
        assertEquals(true, zt.members["8a8b8c8d8e"]!!.authorized)
        assertEquals(emptyList(), client.get("/api/gateways/pending").json().items("members"))
        assertEquals("1", client.post("/api/gateways/scan").json().str("found"))
        val gw = client.get("/api/gateways").json().jsonArray.single()
        assertEquals(listOf("i8-gw", "approved", "127.0.0.2", "online"), listOf("id", "status", "zerotierIp", "health").map { gw.str(it) })

        // Agent stopped: gateway-off alert once its last health is older than 3 scan intervals; restarted: gateway-on
        GatewayScanner.scanNow()
        GatewayMonitor.tick()
        agent.stop()
        delay(3_200)
        GatewayMonitor.tick()
        agent = startAgent()
        GatewayScanner.scanNow()
        GatewayMonitor.tick()
        assertEquals(listOf("GW_OFF_i8-gw", "GW_ON_i8-gw"), alertKeys())

        // The agent's devices and cameras; adoption through CameraService at the agent's proxy ports
        val device = client.post("/api/gateways/i8-gw/discover").json().items("devices").single()
        assertEquals(listOf("127.0.0.1", "I8Cam", cam.model), listOf("ip", "name", "hardware").map { device.str(it) })
        val adoptable = client.get("/api/gateways/i8-gw/adoptable").json().items("cameras").single()
        assertEquals(listOf("127.0.0.1", "0"), listOf(adoptable.str("localIp"), adoptable.str("onvifPort")))
        val adopt = """{"localIp":"127.0.0.1","username":"admin","password":"i8pass","name":"I8 Gate Cam"}"""
        val slug = client.post("/api/gateways/i8-gw/adopt") { json(adopt) }.json().str("slug")
        assertEquals("i8_gate_cam_127_0_0_2", slug)
        val proxied = client.get("/api/gateways/i8-gw/adoptable").json().items("cameras").single()
        val row = transaction { Cameras.selectAll().where { Cameras.slug eq slug }.single() }
        assertEquals(
            listOf("i8-gw", "127.0.0.1", proxied.str("onvifPort"), "rtsp://admin:i8pass@127.0.0.2:${proxied.str("rtspPort")}/Streaming/Channels/101", "full"),
            listOf(row[Cameras.gatewayId], row[Cameras.localIp], "${row[Cameras.onvifPort]}", row[Cameras.rtspUrl], row[Cameras.ptzMode]),
        )
        assertEquals(listOf(slug), client.get("/api/gateways/i8-gw/cameras").json().items("cameras").map { it.str("slug") })
        assertEquals("1", client.delete("/api/gateways/i8-gw/cameras/$slug").json().str("camerasRemoved"))
        assertEquals(0, transaction { Cameras.selectAll().count() })
        assertEquals("0", client.get("/api/gateways/i8-gw/adoptable").json().items("cameras").single().str("onvifPort"))
        assertEquals(HttpStatusCode.NotFound, client.delete("/api/gateways/i8-gw/cameras/$slug").status)

        // Nebula (sign token set): HQ and pending requests from the CA; approval signs the request there
        setEnv("NEBULA_SIGN_TOKEN", "nebula-test-token")
        val hq = client.get("/api/gateways/hq").json()
        assertEquals(listOf("nebula", "true", "127.0.0.1:4242", "1"), listOf("overlay", "reachable", "lighthouse", "pending").map { hq.str(it) })
        val request = client.get("/api/gateways/pending").json().items("members").single()
        assertEquals(listOf(enrolment.token, "I8 Gateway"), listOf(request.str("id"), request.str("label")))
        assertEquals(HttpStatusCode.OK, client.post("/api/gateways/pending/${enrolment.token}/approve").status)
        assertEquals("approved", enrolment.status)

        // Revoke: cert revoked at the CA, the adopted camera and its proxy removed, the gateway kept as revoked; then deleted
        client.post("/api/gateways/i8-gw/adopt") { json(adopt) }
        assertEquals("1", client.post("/api/gateways/i8-gw/revoke").json().str("camerasRemoved"))
        assertEquals("revoked", enrolment.status)
        assertEquals(listOf<Any>(0L, 0), listOf(transaction { Cameras.selectAll().count() }, agent.cameras.values.sumOf { it.proxies.size }))
        assertEquals(listOf("revoked", "0"), client.get("/api/gateways").json().jsonArray.single().let { listOf(it.str("health"), it.str("cameraCount")) })
        assertEquals("true", client.delete("/api/gateways/i8-gw").json().str("deleted"))
        assertEquals(emptyList(), client.get("/api/gateways").json().jsonArray)
        assertEquals(HttpStatusCode.NotFound, client.delete("/api/gateways/i8-gw").status)
        assertEquals(HttpStatusCode.NotFound, client.post("/api/gateways/i8-gw/revoke").status)

        agent.stop(); cam.stop(); zt.stop(); ca.stop(); FrigateStub.stop()
    }
}
