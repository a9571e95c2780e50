package vn.syreno.nvr.routes

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import io.ktor.utils.io.ByteReadChannel
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.FrigateStub
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json

class FrigateProxyTest {
    @Test
    fun `Frigate and go2rtc proxied with masked credentials, stream codec, live fallback, recordings summary`() = runBlocking {
        File("config").mkdirs()
        File("config/config.yml").writeText(
            "cameras:\n  i4gate: {}\ngo2rtc:\n  streams:\n" +
                "    i4gate: rtsp://admin:secret@127.0.0.1:554/main\n    i4gate_hevc: [\"rtsp://admin:pa@ss@127.0.0.1:554/h265\"]\n"
        )
        FrigateStub.start()
        val client = NvrTestApp.client()
        client.post("/api/lock/setup") { json("""{"pattern":"1234"}""") }

        val stats = client.get("/api/frigate/api/stats").json().jsonObject
        assertEquals(5.0, stats["cameras"]!!.jsonObject["i4gate"]!!.jsonObject["camera_fps"]!!.jsonPrimitive.double)

        // Every stream keeps its own entry, with the credentials masked
        val streams = Json.parseToJsonElement(client.get("/api/frigate/go2rtc/streams").bodyAsText()).jsonObject
        for (name in listOf("i4gate", "i4gate_hevc")) {
            val url = streams[name]!!.jsonObject["producers"]!!.jsonArray[0].jsonObject["url"]!!.jsonPrimitive.content
            assertEquals("rtsp://***:***@127.0.0.1:554", url)
        }

        suspend fun codec(slug: String) = client.get("/api/frigate/stream-codec/$slug")
        assertEquals("h265", codec("i4gate_hevc").json().jsonObject["codec"]!!.jsonPrimitive.content)
        assertEquals(HttpStatusCode.BadGateway, codec("i4none").status)

        val fallback = client.get("/api/frigate/live-fallback/i4gate_hevc").json().jsonObject
        assertEquals("i4gate_hevc_h264", fallback["stream"]!!.jsonPrimitive.content)
        assertEquals(listOf("ffmpeg:i4gate_hevc#video=h264"), FrigateStub.streams["i4gate_hevc_h264"])
        assertEquals("h264", codec("i4gate_hevc_h264").json().jsonObject["codec"]!!.jsonPrimitive.content)
        assertEquals(HttpStatusCode.BadRequest, client.get("/api/frigate/live-fallback/rtsp:x").status)

        FrigateStub.record("i4gate", 981201600L, 1) // 2001-02-03 12:00 UTC
        val summary = client.get("/api/frigate/api/recordings/summary?camera=i4gate").json().jsonObject
        assertEquals(setOf("2001-02-03"), summary.keys)
        assertEquals(emptySet(), client.get("/api/frigate/api/recordings/summary?camera=i4none").json().jsonObject.keys)

        // a body sent chunked goes through to go2rtc and to Frigate
        fun chunked(text: String) = object : OutgoingContent.ReadChannelContent() {
            override val headers = headersOf(HttpHeaders.TransferEncoding, "chunked")
            override fun readFrom() = ByteReadChannel(text)
        }
        assertEquals(HttpStatusCode.OK, client.put("/api/frigate/go2rtc/streams?src=ffmpeg:i4gate&name=i4chunk") { setBody(chunked("x")) }.status)
        assertEquals(listOf("ffmpeg:i4gate"), FrigateStub.streams["i4chunk"])
        assertEquals(HttpStatusCode.OK, client.post("/api/frigate/api/restart") { setBody(chunked("{}")) }.status)

        File("/app/media/recordings/2001-02-03/12/i4gate").let { it.deleteRecursively(); it.parentFile.delete(); it.parentFile.parentFile.delete() }
        FrigateStub.stop()
    }
}
