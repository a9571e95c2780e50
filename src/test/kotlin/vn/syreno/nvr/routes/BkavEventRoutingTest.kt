/*
 * Feeds Bkav camera events to /api/bkav/event and checks camera matching, duplicate detection, box
 * normalisation and clip cutting. start() writes config.yml, starts FrigateStub, rtsp-server-perl
 * and an ffmpeg publisher for i7lpr, waits until the server answers DESCRIBE, then starts the app
 * and inserts two cameras keyed by IP. Each test builds bodies with event(), sends them through
 * bkav() or the admin client, and polls ready() until a clip is no longer processing. stop() ends
 * the processes and deletes event media and the recordings record() made.
 */
package vn.syreno.nvr.routes

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import java.io.File
import java.net.Socket
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import stubs.FrigateStub
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.models.Cameras

/**
 * Bkav camera events: matched to a camera, stored with box and plate, clip cut by ffmpeg from the Frigate VOD;
 * the box is normalised by the frame size ffprobe reads from go2rtc's RTSP (Debian's rtsp-server-perl on
 * 127.0.0.1:8554, fed by ffmpeg with a 640x360 stream of i7lpr).
 */
class BkavEventRoutingTest {
    /**
     * Kept in the companion so the client, the processes and the recordings outlast each test
     * instance JUnit creates.
     */
    companion object {
        private val admin: HttpClient by lazy {
            // The first use sets a lock pattern; the client's cookie store then keeps the session
            // for all later calls.
            NvrTestApp.client().also { runBlocking { it.post("/api/lock/setup") { json("""{"pattern":"1234"}""") } } }
        }
        private val processes = mutableListOf<Process>()
        private val recordings = mutableListOf<File>()

        @BeforeAll @JvmStatic
        fun start() {
            File("config").mkdirs()
            // Written before the app starts, so both cameras are known to it.
            File("config/config.yml").writeText("cameras:\n  i7lpr: {}\n  i7gw: {}\n")
            FrigateStub.start()
            // Clients read on port 8554, where ffprobe looks for go2rtc's RTSP, and sources
            // publish on port 5545.
            processes += ProcessBuilder("rtsp-server-perl", "--clientport", "8554", "--client_listen_address", "127.0.0.1",
                "--serverport", "5545", "--source_listen_address", "127.0.0.1").redirectErrorStream(true)
                .redirectOutput(File("rtsp-server.log")).start()
            // Gives the server a second to listen before ffmpeg publishes.
            Thread.sleep(1000)
            // Publishes a 640x360 test pattern in real time at 10 fps with a keyframe every 10
            // frames; this frame size is what the boxes are divided by.
            processes += ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=s=640x360:r=10",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "10", "-f", "rtsp",
                "rtsp://127.0.0.1:5545/i7lpr").redirectErrorStream(true).redirectOutput(File("rtsp-publish.log")).start()
            // published once the server describes the stream
            repeat(100) {
                // Sends a raw DESCRIBE; a refused connection or a non-200 status line counts as
                // not ready.
                val ok = runCatching {
                    Socket("127.0.0.1", 8554).use { s ->
                        s.getOutputStream().write("DESCRIBE rtsp://127.0.0.1:8554/i7lpr RTSP/1.0\r\nCSeq: 1\r\n\r\n".toByteArray())
                        s.getInputStream().bufferedReader().readLine().contains("200")
                    }
                }.getOrDefault(false)
                if (ok) return@repeat
                // 100 tries 200 ms apart allow about 20 s for the stream to appear.
                Thread.sleep(200)
            }
            // Started only after the stream exists, so the app's probe finds a frame size.
            NvrTestApp.app
            transaction {
                Cameras.insert { it[slug] = "i7lpr"; it[displayName] = "Lane"; it[channelId] = "73"; it[ip] = "127.0.7.10" }
                // i7gw has both an ip and a localIp, so it can be matched by either.
                Cameras.insert { it[slug] = "i7gw"; it[displayName] = "Gateway cam"; it[channelId] = "74"; it[ip] = "127.0.7.20"; it[localIp] = "127.0.7.21" }
            }
        }

        @AfterAll @JvmStatic
        fun stop() {
            processes.forEach { it.destroy() }
            FrigateStub.stop()
            // Removes the clips and snapshots the app wrote for both cameras.
            listOf("i7lpr", "i7gw").forEach { File("/app/media/events/$it").deleteRecursively() }
            // the camera folders, then the hour and date folders when empty
            recordings.forEach { it.parentFile.deleteRecursively(); it.parentFile.parentFile.delete(); it.parentFile.parentFile.parentFile.delete() }
        }

        /**
         * Starts the recording 10 s before the event and keeps the file for removal in stop().
         */
        private fun record(camera: String, ts: Long) { recordings += FrigateStub.record(camera, ts - 10, 20) }
    }

    /**
     * The time is an ISO string at offset +07:00; extras must end with a comma, as it is spliced
     * in front of "objects", and box goes inside the locations array.
     */
    private fun event(uuid: String, ts: Long, box: String = "", extras: String = "", tags: String = "") =
        """{"uuid":"$uuid","type":"lpr","time":"${Instant.ofEpochSecond(ts).atOffset(ZoneOffset.ofHours(7))}",""" +
            """"extras":{$extras"objects":[{"type":"car","confidence":0.8,"locations":[$box],"license":{"label":"30A-12345"}}]},"tags":{$tags}}"""

    /** A Bkav camera's call, from [ip] as nginx's X-Real-IP names it. */
    private suspend fun bkav(ip: String, body: String): HttpResponse =
        admin.post("/api/bkav/event") { header("X-Real-IP", ip); json(body) }

    /**
     * Polls every 200 ms for up to 30 s and fails if the event is missing or listed twice.
     */
    private suspend fun ready(camera: String, id: String): JsonObject = withTimeout(30_000) {
        var e: JsonObject
        do {
            delay(200)
            e = admin.get("/api/events?source=bkav&camera=$camera").json().jsonArray.map { it.jsonObject }
                .single { it["id"]!!.jsonPrimitive.content == id }
        } while (e["clip_status"]!!.jsonPrimitive.content == "processing")
        e
    }

    /**
     * The raw elements are returned so a missing box can be compared as JsonNull.
     */
    private fun JsonObject.box() = listOf("box_x", "box_y", "box_w", "box_h").map { this[it]!! }

    /**
     * Reads the matched slug straight from AIEvents, since the calls in the matching test do not
     * check replies.
     */
    private fun slugOf(id: String) = transaction { AIEvents.selectAll().where { AIEvents.id eq id }.single()[AIEvents.cameraSlug] }

    @Test
    fun `a Bkav camera's event is stored with its box and plate, its clip is cut, a resend is a duplicate, an unknown camera is refused`() = runBlocking {
        // An event a minute old: its clip's wait (event + 25 s) is over, and the recording holds it
        val ts = System.currentTimeMillis() / 1000 - 60
        record("i7lpr", ts)
        val body = event("i7-k1", ts, box = "64,36,128,72")
        val sent = bkav("127.0.7.10", body)
        // Accepted means the clip is cut later; the event id is "bkav-" plus the uuid.
        assertEquals(HttpStatusCode.Accepted, sent.status)
        assertEquals("""{"event_id":"bkav-i7-k1","status":"processing"}""", sent.json().toString())
        // The same body again is reported as duplicate.
        assertEquals("duplicate", bkav("127.0.7.10", body).json().jsonObject["status"]!!.jsonPrimitive.content)
        // a resend under a new uuid: same camera, label and time
        assertEquals("""{"event_id":"bkav-i7-k2","status":"duplicate"}""", bkav("127.0.7.10", event("i7-k2", ts, box = "64,36,128,72")).json().toString())
        val unknown = bkav("127.0.7.99", event("i7-k3", ts))
        // No IP or cam_id matches, so the event is refused with 404 and CAMERA_NOT_FOUND.
        assertEquals(HttpStatusCode.NotFound, unknown.status)
        assertEquals("CAMERA_NOT_FOUND", unknown.json().jsonObject["error"]!!.jsonPrimitive.content)

        val e = ready("i7lpr", "bkav-i7-k1")
        assertEquals("ready", e["clip_status"]!!.jsonPrimitive.content)
        // The label joins the event type, the object type and the plate.
        assertEquals(listOf("lpr: car (30A-12345)", "car", "30A-12345", "bkav"),
            listOf("label", "object_type", "extra", "source").map { e[it]!!.jsonPrimitive.content })
        // Worked: box 64,36,128,72 over 640x360 gives x 64/640 = 0.1, y 36/360 = 0.1, w 128/640 =
        // 0.2, h 72/360 = 0.2.
        assertEquals(listOf(0.1, 0.1, 0.2, 0.2), e.box().map { it.jsonPrimitive.double })
        // The clip carries the MP4 ftyp box at bytes 4 to 8, and the snapshot starts with the JPEG
        // marker, -1 and -40 as signed bytes.
        assertEquals("ftyp", File("/app/media/events/i7lpr/bkav-i7-k1.mp4").readBytes().copyOfRange(4, 8).decodeToString())
        assertEquals(listOf<Byte>(-1, -40), File("/app/media/events/i7lpr/bkav-i7-k1.jpg").readBytes().take(2))
    }

    @Test
    fun `camera matching - by source IP or local IP first, then extras cam_id, then tags cam_id`() = runBlocking {
        val t = 981_201_600L // no recording: these clips fail
        // An IPv4-mapped IPv6 address matches i7lpr's plain ip.
        assertEquals(HttpStatusCode.Accepted, bkav("::ffff:127.0.7.10", event("i7-m1", t)).status)
        // The header names i7gw's localIp followed by a loopback hop, and the slug list below
        // shows the event going to i7gw.
        admin.post("/api/bkav/event") { header("X-Forwarded-For", "127.0.7.21, 127.0.0.1"); json(event("i7-m2", t + 1)) }
        // From an unknown IP, extras cam_id 74 picks i7gw.
        bkav("127.0.7.98", event("i7-m3", t + 2, extras = """"cam_id":74,"""))
        // Without extras, tags cam_id 73 picks i7lpr.
        bkav("127.0.7.98", event("i7-m4", t + 3, tags = """"cam_id":73"""))
        // With both, the extras cam_id wins.
        bkav("127.0.7.98", event("i7-m5", t + 4, extras = """"cam_id":74,""", tags = """"cam_id":73"""))
        // A known source IP wins over an extras cam_id.
        bkav("127.0.7.10", event("i7-m6", t + 5, extras = """"cam_id":74,"""))
        assertEquals(listOf("i7lpr", "i7gw", "i7gw", "i7lpr", "i7gw", "i7lpr"), (1..6).map { slugOf("bkav-i7-m$it") })
        // A cam_id that matches no channel is refused with 404.
        assertEquals(HttpStatusCode.NotFound, bkav("127.0.7.98", event("i7-m7", t + 6, extras = """"cam_id":79,""")).status)
        // through a proxy chain the sender is the entry the last proxy added, not an earlier one
        admin.post("/api/bkav/event") { header("X-Forwarded-For", "127.0.7.10, 127.0.7.20"); json(event("i7-m8", t + 7)) }
        assertEquals("i7gw", slugOf("bkav-i7-m8"))
    }

    @Test
    fun `bbox normalisation - pixels over the probed frame size with the camera's calibration, none out of frame or without a frame size`() = runBlocking {
        val t = 981_205_200L
        record("i7lpr", t)
        record("i7gw", t)
        val calibration = """{"offsetX":0.05,"offsetY":0.1,"scaleX":0.5,"scaleY":0.5}"""
        // Worked for the first event: x 0.05 + 0.5 × 0.1 = 0.1, y 0.1 + 0.5 × 0.1 = 0.15, w 0.5 ×
        // 0.2 = 0.1, h 0.5 × 0.2 = 0.1.
        assertEquals(HttpStatusCode.OK, admin.put("/api/events/box-calibration/i7lpr") { json(calibration) }.status)
        bkav("127.0.7.10", event("i7-n1", t, box = "64,36,128,72"))
        // x 1200 lies beyond the 640-pixel width, so this box is dropped.
        bkav("127.0.7.10", event("i7-n2", t + 1, box = "1200,0,200,100"))
        bkav("127.0.7.20", event("i7-n3", t, box = "64,36,128,72")) // i7gw: not on the RTSP server

        val inFrame = ready("i7lpr", "bkav-i7-n1").box().map { it.jsonPrimitive.double }
        // Compared within 1e-9, since the calibrated values are doubles.
        listOf(0.1, 0.15, 0.1, 0.1).zip(inFrame).forEach { (want, got) -> assertEquals(want, got, 1e-9) }
        for ((camera, id) in listOf("i7lpr" to "bkav-i7-n2", "i7gw" to "bkav-i7-n3")) {
            val e = ready(camera, id)
            assertEquals("ready", e["clip_status"]!!.jsonPrimitive.content)
            // The clip is still cut while all four box fields are null.
            assertEquals(List(4) { JsonNull }, e.box())
        }
        // Clears the calibration, since the test order within this class is not fixed and the
        // first test expects uncalibrated boxes.
        admin.put("/api/events/box-calibration/i7lpr") { json("{}") }
        // Makes the method return Unit so JUnit runs it.
        Unit
    }
}
