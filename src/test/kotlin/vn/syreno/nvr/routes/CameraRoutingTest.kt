package vn.syreno.nvr.routes

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.yaml.snakeyaml.Yaml
import stubs.FrigateStub
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.utils.CryptoUtils

class CameraRoutingTest {
    private fun streams() = (Yaml().load<Map<String, Map<String, Any>>>(File("config/config.yml").readText())["go2rtc"]!!["streams"] as Map<*, *>)

    @Test
    fun `camera only in config yml synced at start with a channel and aliases, listed, stats, deleted everywhere`() = runBlocking {
        File("config").mkdirs()
        File("config/config.yml").writeText(
            "cameras:\n  i5yard:\n    ffmpeg:\n      inputs:\n        - path: rtsp://127.0.0.1:8554/i5yard\n" +
                "go2rtc:\n  streams:\n    i5yard: [\"rtsp://u%40x:p%3Ass@127.0.0.9:554/live\"]\n    i5yard_sub: rtsp://u%40x:p%3Ass@127.0.0.9:554/sub\n"
        )
        FrigateStub.start()
        val client = NvrTestApp.client()
        client.post("/api/lock/setup") { json("""{"pattern":"1234"}""") }

        // The start-up sync runs a few seconds after start
        repeat(50) { if (client.get("/api/cameras").json().jsonArray.isEmpty()) delay(200) }
        val listed = client.get("/api/cameras").json().jsonArray.single().jsonObject
        assertEquals(listOf("i5yard", "127.0.0.9", "rtsp://u%40x:p%3Ass@127.0.0.9:554/live"),
            listOf("id", "ip", "rtsp").map { listed[it]!!.jsonPrimitive.content })
        val row = transaction { Cameras.selectAll().single() }
        assertEquals(listOf("1", "u@x", "p:ss", "MediaProfile00101"),
            listOf(row[Cameras.channelId], row[Cameras.username], CryptoUtils.decrypt(row[Cameras.passwordEncrypted]!!), row[Cameras.mainToken]))
        repeat(50) { if (streams()["1_sub"] == null) delay(200) }
        assertEquals(listOf("rtsp://127.0.0.1:8554/i5yard", "rtsp://127.0.0.1:8554/i5yard_sub"), listOf(streams()["1_main"], streams()["1_sub"]))

        val stats = client.get("/api/cameras/i5yard/stats").json().jsonObject
        assertEquals(listOf(true, 5.0), listOf(stats["isOnline"]!!.jsonPrimitive.content.toBoolean(), stats["fps"]!!.jsonPrimitive.double))
        assertEquals(HttpStatusCode.NotFound, client.get("/api/cameras/i5none/stats").status)

        val startedAt = FrigateStub.startedAt
        assertEquals(HttpStatusCode.OK, client.delete("/api/cameras/i5yard").status)
        assertEquals(0, transaction { Cameras.selectAll().count() })
        assertEquals("{cameras={}, go2rtc={streams={}}}", Yaml().load<Any>(File("config/config.yml").readText()).toString())
        // go2rtc's streams deleted and Frigate restarted
        assertEquals(emptyMap(), FrigateStub.streams.toMap())
        assertNotEquals(startedAt, FrigateStub.startedAt)
        assertEquals(HttpStatusCode.NotFound, client.delete("/api/cameras/i5yard").status)
        FrigateStub.stop()
    }
}
