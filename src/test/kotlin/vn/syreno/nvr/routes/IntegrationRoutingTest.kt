package vn.syreno.nvr.routes

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import stubs.AiBox
import stubs.FrigateStub
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.BoxEventClient
import vn.syreno.nvr.services.StreamOnlineTracker
import vn.syreno.nvr.utils.NetUtils

/** The partner AI box: integration API, pushevent with its clip cut by ffmpeg, box settings and event WebSocket. */
class IntegrationRoutingTest {
    companion object {
        private val admin: HttpClient by lazy {
            NvrTestApp.client().also { runBlocking { it.post("/api/lock/setup") { json("""{"pattern":"1234"}""") } } }
        }
        /** The seeded integration account. */
        private const val AUTH = """"username":"admin","password":"CHANGE_ME""""
    }

    /** A call from the box at [ip] (each test its own, so the rate limit of one doesn't reach another). */
    private suspend fun box(path: String, ip: String, body: String): HttpResponse =
        admin.post(path) { header("X-Forwarded-For", ip); json(body) }

    private suspend fun HttpResponse.field(name: String) = json().jsonObject[name]!!.jsonPrimitive.content

    private suspend fun DefaultClientWebSocketSession.next(type: String, id: String): JsonObject {
        while (true) {
            val text = (incoming.receive() as? Frame.Text)?.readText() ?: continue
            val msg = Json.parseToJsonElement(text)
            if (msg is JsonObject && msg["type"]?.jsonPrimitive?.content == type && msg["id"]?.jsonPrimitive?.content == id) return msg
        }
    }

    @Test
    fun `the box lists cameras and their state, pushes an event whose clip is cut, and its WebSocket events are stored`() = runBlocking {
        File("config").mkdirs()
        File("config/config.yml").writeText("cameras:\n  i7box: {}\n  i7off:\n    enabled: false\n")
        FrigateStub.start()
        AiBox.start(8088)
        NvrTestApp.app
        StreamOnlineTracker.stop() // polled below
        transaction {
            Cameras.insert { it[slug] = "i7box"; it[displayName] = "Gate"; it[channelId] = "71"; it[ip] = "127.0.7.71"
                it[rtspUrl] = "rtsp://127.0.7.71:554/main"; it[subRtspUrl] = "rtsp://127.0.7.71:554/sub" }
            Cameras.insert { it[slug] = "i7off"; it[displayName] = "Yard"; it[channelId] = "72"; it[ip] = "127.0.7.72"
                it[rtspUrl] = "rtsp://127.0.7.72:554/main" }
        }
        // Frigate up for a minute: i7box has frames, i7off never had one
        FrigateStub.startedAt = System.currentTimeMillis() - 60_000
        StreamOnlineTracker.holdUntilMs = 0
        StreamOnlineTracker.pollOnce()
        val ip = "127.0.7.1"

        val info = admin.get("/api/getintegrationinfo").json().jsonObject
        assertEquals("""{"protocol_version":"1.2","nvr_version":"$appVersion","max_cameras":64,"rtsp_auth":false}""", info.toString())

        val profiles = box("/api/getprofilecamera", ip, "{$AUTH}").json().jsonArray.map { it.jsonObject }
        val lan = NetUtils.lanIp()
        assertEquals("""{"camera_id":"71","name":"Gate","main_stream_url":"rtsp://$lan:8554/71_main","sub_stream_url":"rtsp://$lan:8554/71_sub","online":true}""",
            profiles.single { it["camera_id"]!!.jsonPrimitive.content == "71" }.toString())
        val off = profiles.single { it["camera_id"]!!.jsonPrimitive.content == "72" }
        assertEquals(JsonNull, off["sub_stream_url"])
        assertEquals("false", off["online"]!!.jsonPrimitive.content)
        assertEquals(listOf("72"), box("/api/getprofilecamera", ip, """{$AUTH,"already_added_camera_ids":["71"]}""")
            .json().jsonArray.map { it.jsonObject["camera_id"]!!.jsonPrimitive.content })

        assertEquals("""[{"camera_id":"71","exists":true,"online":true},{"camera_id":"72","exists":true,"online":false},{"camera_id":"79","exists":false,"online":false}]""",
            box("/api/getcamerastatus", ip, """{"camera_ids":["71","72","79"]}""").json().toString())

        // An event a minute old: its clip's wait (event + 25 s) is over, and the recording holds it
        val ts = System.currentTimeMillis() / 1000 - 60
        val recording = FrigateStub.record("i7box", ts - 10, 20)
        val snapshot = byteArrayOf(-1, -40, -1, -32, 7, 7, -1, -39)
        val event = """{$AUTH,"camera_id":"71","timestamp":${ts * 1000},"ai_type":"intrusion","objects":[{"name":"Person","score":0.9}],""" +
            """"event_id":"i7-1","snapshot_base64":"${Base64.getEncoder().encodeToString(snapshot)}"}"""
        val push = box("/api/pushevent", ip, event)
        assertEquals(HttpStatusCode.Accepted, push.status)
        assertEquals("""{"event_id":"boxpush-i7-1","status":"processing"}""", push.json().toString())
        assertEquals("duplicate", box("/api/pushevent", ip, event).field("status"))
        // an event the database refuses (an object name longer than its column) is not answered as accepted
        val refused = box("/api/pushevent", "127.0.7.5", """{$AUTH,"camera_id":"71","timestamp":${ts * 1000},"ai_type":"intrusion",""" +
            """"objects":[{"name":"Person carrying a large backpack near the north gate fence"}],"event_id":"i7-2"}""")
        assertEquals(HttpStatusCode.InternalServerError, refused.status)
        suspend fun stored() = admin.get("/api/events?source=box&camera=i7box").json().jsonArray.map { it.jsonObject }
            .single { it["id"]!!.jsonPrimitive.content == "boxpush-i7-1" }
        assertEquals("intrusion: Person", stored()["label"]!!.jsonPrimitive.content)
        assertEquals(ts - 5, stored()["start_time"]!!.jsonPrimitive.long)
        val ready = withTimeout(30_000) {
            var e = stored()
            while (e["clip_status"]!!.jsonPrimitive.content == "processing") { delay(200); e = stored() }
            e
        }
        assertEquals("ready", ready["clip_status"]!!.jsonPrimitive.content)
        assertEquals("/api/events/boxpush-i7-1/clip.mp4", ready["clip_url"]!!.jsonPrimitive.content)
        val clip = File("/app/media/events/i7box/boxpush-i7-1.mp4").readBytes()
        assertEquals("ftyp", clip.copyOfRange(4, 8).decodeToString())
        assertContentEquals(snapshot, File("/app/media/events/i7box/boxpush-i7-1.jpg").readBytes())

        // The box's own WebSocket: nvr connects once the settings name it, and stores and forwards its events
        val ws = NvrTestApp.app.createClient { install(WebSockets) }
        var boxId = ""
        ws.webSocket("/ws/mqtt") {
            val settings = admin.put("/api/integration/settings") { json("""{"enabled":true,"username":"admin","box_ip":"127.0.0.1","box_port":8088}""") }
            assertEquals("""{"enabled":true,"username":"admin","hasPassword":true,"passwordLen":9,"box_ip":"127.0.0.1","box_port":8088}""",
                settings.json().toString())
            withTimeout(10_000) { while (AiBox.sessions.isEmpty()) delay(50) }
            boxId = AiBox.detect("71", "intrusion", listOf("Person"))
            val live = withTimeout(5000) { next("detection", "box-$boxId") }
            assertEquals("i7box", live["camera"]!!.jsonPrimitive.content)
            assertEquals("box", live["source"]!!.jsonPrimitive.content)
        }
        val row = transaction { AIEvents.selectAll().where { AIEvents.id eq "box-$boxId" }.single() }
        assertEquals(listOf("i7box", "intrusion: Person", "Person", "box"),
            listOf(row[AIEvents.cameraSlug], row[AIEvents.label], row[AIEvents.objectType], row[AIEvents.eventSource]))

        val calls = admin.get("/api/integration/connections").json().jsonArray.map { it.jsonObject }
            .single { it["ip"]!!.jsonPrimitive.content == ip }
        assertEquals(listOf("admin", "5", "/api/pushevent"),
            listOf("username", "hitCount", "lastEndpoint").map { calls[it]!!.jsonPrimitive.content })

        File("/app/media/events/i7box").deleteRecursively()
        recording.parentFile.deleteRecursively(); recording.parentFile.parentFile.delete(); recording.parentFile.parentFile.parentFile.delete()
        BoxEventClient.stop()
        AiBox.stop()
        FrigateStub.stop()
    }

    @Test
    fun `box auth - a wrong account answers 401, a disabled integration 403, and enabling needs an account`() = runBlocking {
        val ip = "127.0.7.2"
        val wrong = box("/api/getprofilecamera", ip, """{"username":"admin","password":"wrong"}""")
        assertEquals(HttpStatusCode.Unauthorized, wrong.status)
        assertEquals("INVALID_CREDENTIALS", wrong.field("code"))
        assertEquals(HttpStatusCode.Unauthorized, box("/api/getprofilecamera", ip, """{"username":"root","password":"CHANGE_ME"}""").status)
        val push = box("/api/pushevent", ip, """{"username":"admin","password":"wrong","camera_id":"71","timestamp":1}""")
        assertEquals(HttpStatusCode.Unauthorized, push.status)
        assertEquals("INVALID_CREDENTIALS", push.field("error"))

        assertEquals(HttpStatusCode.BadRequest,
            admin.put("/api/integration/settings") { json("""{"enabled":true,"username":""}""") }.status)
        assertEquals(HttpStatusCode.OK, admin.put("/api/integration/settings") { json("""{"enabled":false,"username":"admin"}""") }.status)
        val disabled = box("/api/getprofilecamera", ip, "{$AUTH}")
        assertEquals(HttpStatusCode.Forbidden, disabled.status)
        assertEquals("FORBIDDEN", disabled.field("code"))
        assertEquals("FORBIDDEN", box("/api/pushevent", ip, """{$AUTH,"camera_id":"71","timestamp":1}""").field("error"))
        // The password is kept when none is sent: the account passes again
        assertEquals(HttpStatusCode.OK, admin.put("/api/integration/settings") { json("""{"enabled":true,"username":"admin"}""") }.status)
        assertEquals("CAMERA_NOT_FOUND", box("/api/pushevent", ip, """{$AUTH,"camera_id":"79","timestamp":1}""").field("error"))
        // the audit log keeps no part of a password with a quote in it
        assertEquals("""{"username":"admin","password":"***"}""", redact("""{"username":"admin","password":"pa\"ss"}"""))
    }

    @Test
    fun `rate limit - 30 calls a minute per IP across the box endpoints, then 429 with Retry-After`() = runBlocking {
        val ip = "127.0.7.3"
        repeat(15) {
            assertEquals(HttpStatusCode.OK, box("/api/getcamerastatus", ip, """{"camera_ids":[]}""").status)
            assertEquals(HttpStatusCode.BadRequest, box("/api/pushevent", ip, "not json").status)
        }
        val limited = box("/api/getprofilecamera", ip, "{$AUTH}")
        assertEquals(HttpStatusCode.TooManyRequests, limited.status)
        assertEquals("TOO_MANY_REQUESTS", limited.field("code"))
        assertTrue(limited.headers["Retry-After"]!!.toInt() in 1..60)
        assertEquals("TOO_MANY_REQUESTS", box("/api/pushevent", ip, "{$AUTH}").field("error"))
        assertEquals(HttpStatusCode.TooManyRequests, box("/api/getcamerastatus", ip, """{"camera_ids":[]}""").status)
        assertEquals(HttpStatusCode.OK, box("/api/getcamerastatus", "127.0.7.4", """{"camera_ids":[]}""").status)
    }
}
