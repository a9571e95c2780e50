package vn.syreno.nvr.routes

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.services.EventClipServiceFrameSizeProbe
import vn.syreno.nvr.services.MqttService
import vn.syreno.nvr.setEnv

/** Frigate events over the mosquitto of MQTT_URL into ai_events and /ws/mqtt; the events routes. */
class EventsRoutingTest {
    companion object {
        private val admin: HttpClient by lazy {
            // no config.yml cameras left by another test class: nothing for the start-up sync to write meanwhile
            File("config").mkdirs(); File("config/config.yml").writeText("cameras: {}\n")
            NvrTestApp.client().also { runBlocking { it.post("/api/lock/setup") { json("""{"pattern":"1234"}""") } } }
        }
    }

    private suspend fun events(query: String = ""): List<JsonObject> =
        admin.get("/api/events$query").json().jsonArray.map { it.jsonObject }

    private fun frigate(type: String, id: String, label: String, end: String = "null") =
        """{"type":"$type","after":{"id":"$id","camera":"evt-cam","label":"$label","score":0.9,"box":[10,20,110,220],"start_time":1765000000.5,"end_time":$end,"has_snapshot":true}}"""

    /** Next /ws/mqtt message with this type and id, skipping others. */
    private suspend fun DefaultClientWebSocketSession.next(type: String, id: String): JsonObject {
        while (true) {
            val text = (incoming.receive() as? Frame.Text)?.readText() ?: continue
            val msg = Json.parseToJsonElement(text)
            if (msg is JsonObject && msg["type"]?.jsonPrimitive?.content == type && msg["id"]?.jsonPrimitive?.content == id) return msg
        }
    }

    @Test
    fun `Frigate events reach the websocket and the events list unless the mode is box_only, and box calibration is kept`() = runBlocking {
        val mqtt = MqttClient(System.getenv("MQTT_URL"), "test-events", MemoryPersistence()).apply { connect() }
        val ws = NvrTestApp.app.createClient { install(WebSockets) }
        admin.put("/api/events/settings") { json("""{"ai_source_mode":"all"}""") }
        ws.webSocket("/ws/mqtt") {
            // nvr subscribes once its connection is up: publish "new" until it comes through
            val detection = (1..40).firstNotNullOfOrNull {
                mqtt.publish("frigate/events", frigate("new", "evt-1", "person").toByteArray(), 0, false)
                withTimeoutOrNull(250) { next("detection", "evt-1") }
            }
            assertEquals("evt-cam", detection!!["camera"]!!.jsonPrimitive.content)
            mqtt.publish("frigate/events", frigate("end", "evt-1", "person", "1765000012.0").toByteArray(), 0, false)
            withTimeout(5000) { next("event_end", "evt-1") }

            val stored = withTimeout(5000) {
                var e: JsonObject? = null
                while (e == null) { e = events().firstOrNull { it["id"]!!.jsonPrimitive.content == "evt-1" }; delay(50) }
                e
            }
            assertEquals("evt-cam", stored["camera"]!!.jsonPrimitive.content)
            assertEquals("person", stored["label"]!!.jsonPrimitive.content)
            assertEquals(HttpStatusCode.NotFound, admin.get("/api/events/evt-1/clip.mp4").status)
            assertEquals(HttpStatusCode.NotFound, admin.get("/api/events/evt-1/snapshot.jpg").status)

            assertEquals(HttpStatusCode.OK, admin.put("/api/events/settings") { json("""{"ai_source_mode":"box_only"}""") }.status)
            assertEquals("box_only", admin.get("/api/events/settings").json().jsonObject["ai_source_mode"]!!.jsonPrimitive.content)
            mqtt.publish("frigate/events", frigate("end", "evt-2", "car", "1765000020.0").toByteArray(), 0, false)
            withTimeout(5000) { next("event_end", "evt-2") }
            delay(500)
            assertEquals(listOf("evt-1"), events("?source=all&camera=evt-cam").map { it["id"]!!.jsonPrimitive.content })
        }
        mqtt.disconnect()

        val calib = """{"offsetX":0.05,"offsetY":-0.02,"scaleX":1.1,"scaleY":0.9}"""
        assertEquals(HttpStatusCode.OK, admin.put("/api/events/box-calibration/evt-cam") { json(calib) }.status)
        assertEquals(calib, admin.get("/api/events/box-calibration/evt-cam").json().toString())
        assertEquals(HttpStatusCode.BadRequest, admin.put("/api/events/box-calibration/evt-cam") { json("""{"offsetX":"left"}""") }.status)
    }

    @Test
    fun `the events list filters by source, mode, camera, type, time and limit, and local clip and snapshot files are served`() = runBlocking {
        admin.put("/api/events/settings") { json("""{"ai_source_mode":"all"}""") }
        val clip = File("flt-clip.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val snap = File("flt-snap.jpg").apply { writeBytes(byteArrayOf(4, 5)) }
        fun row(id: String, source: String, cam: String, type: String, start: Long) = transaction {
            AIEvents.insert {
                it[AIEvents.id] = id; it[eventSource] = source; it[cameraSlug] = cam; it[label] = "x"; it[aiType] = type; it[startTime] = start
                if (id == "flt-b1") { it[clipPath] = clip.absolutePath; it[snapshotPath] = snap.absolutePath }
            }
        }
        row("flt-f1", "frigate", "flt-a", "frigate", 5_000_000_001L)
        row("flt-b1", "box", "flt-a", "intrusion", 5_000_000_002L)
        row("flt-k1", "bkav", "flt-b", "lpr", 5_000_000_003L)
        row("flt-f2", "frigate", "flt-b", "frigate", 5_000_000_004L)
        suspend fun ids(query: String) = events(query).map { it["id"]!!.jsonPrimitive.content }.filter { it.startsWith("flt-") }

        assertEquals(listOf("flt-f2", "flt-k1", "flt-b1", "flt-f1"), ids(""))
        assertEquals(listOf("flt-k1", "flt-b1"), ids("?source=box"))
        assertEquals(listOf("flt-f2", "flt-f1"), ids("?source=frigate"))
        assertEquals(listOf("flt-b1", "flt-f1"), ids("?camera=flt-a"))
        assertEquals(listOf("flt-k1"), ids("?ai_type=lpr"))
        assertEquals(listOf("flt-k1", "flt-b1"), ids("?after=5000000002&before=5000000003"))
        assertEquals(listOf("flt-f2"), ids("?limit=1"))
        admin.put("/api/events/settings") { json("""{"ai_source_mode":"box_only"}""") }
        assertEquals(listOf("flt-k1", "flt-b1"), ids(""))
        assertEquals(listOf("flt-f2", "flt-k1", "flt-b1", "flt-f1"), ids("?source=all"))

        val box = events("?camera=flt-a&source=box").single()
        assertEquals("/api/events/flt-b1/clip.mp4", box["clip_url"]!!.jsonPrimitive.content)
        assertEquals("/api/events/flt-b1/snapshot.jpg", box["snapshot_url"]!!.jsonPrimitive.content)
        assertContentEquals(clip.readBytes(), admin.get("/api/events/flt-b1/clip.mp4").bodyAsBytes())
        assertContentEquals(snap.readBytes(), admin.get("/api/events/flt-b1/snapshot.jpg").bodyAsBytes())
        val bkav = events("?source=bkav").single { it["id"]!!.jsonPrimitive.content == "flt-k1" }
        assertEquals("false", bkav["has_clip"]!!.jsonPrimitive.content)
        assertEquals(HttpStatusCode.NotFound, admin.get("/api/events/flt-k1/clip.mp4").status)
        assertEquals(JsonNull, bkav["snapshot_url"])
    }

    @Test
    fun `the MQTT service connects once a broker that was down at its start comes up`() {
        admin
        val first = MqttService.client
        val url = System.getenv("MQTT_URL")
        val port = ServerSocket(0).use { it.localPort }
        setEnv("MQTT_URL", "tcp://127.0.0.1:$port")
        MqttService.start()
        Thread.sleep(1000)
        val broker = ProcessBuilder("mosquitto", "-p", "$port").start()
        try {
            val until = System.currentTimeMillis() + 15_000
            while (MqttService.client?.isConnected != true && System.currentTimeMillis() < until) Thread.sleep(100)
            assertTrue(MqttService.client?.isConnected == true)
        } finally {
            runCatching { MqttService.client?.disconnectForcibly(0, 1000) }
            MqttService.client = first
            setEnv("MQTT_URL", url)
            broker.destroy()
        }
    }

    @Test
    fun `the clip's frame size probe gives up on an RTSP source that does not answer`() {
        ServerSocket(8554, 50, InetAddress.getByName("127.0.0.1")).use {
            assertNull(assertTimeoutPreemptively<String?>(Duration.ofSeconds(30)) { runBlocking(block = EventClipServiceFrameSizeProbe("evt-cam")) })
        }
    }
}
