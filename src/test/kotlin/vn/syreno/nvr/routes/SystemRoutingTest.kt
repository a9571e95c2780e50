package vn.syreno.nvr.routes

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import stubs.FrigateStub
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json

class SystemRoutingTest {
    @Test
    fun `version, health, storage and network info, export through Frigate, exports and screenshots`() = runBlocking {
        File("config").mkdirs()
        File("config/config.yml").writeText("cameras:\n  i4exp: {}\n")
        FrigateStub.start()
        val client = NvrTestApp.client()

        assertEquals(appVersion, client.get("/api/version").json().jsonObject["version"]!!.jsonPrimitive.content)
        val health = client.get("/api/health")
        assertEquals(HttpStatusCode.OK, health.status)
        assertEquals("ok", health.json().jsonObject["db"]!!.jsonPrimitive.content)
        val storage = client.get("/api/storage-config").json().jsonObject
        assertEquals(File("/app/media").totalSpace, storage["total"]!!.jsonPrimitive.long)
        val network = client.get("/api/network-config").json().jsonObject
        assertEquals(setOf("mac", "ip", "subnet", "gateway", "dns1", "dns2"), network.keys)

        // Two recording segments of 4 s from 2001-02-03 12:00:00 UTC; export 5 s of them
        val t = 981201600L
        FrigateStub.record("i4exp", t, 4)
        FrigateStub.record("i4exp", t + 4, 4)
        val export = client.post("/api/export-video") { json("""{"camera":"i4exp","startTime":"${t + 1}","endTime":"${t + 6}"}""") }
        assertEquals(HttpStatusCode.OK, export.status)
        val name = "i4exp_${t + 1}-${t + 6}.mp4"
        val listed = client.get("/api/list-exports").json().jsonArray.map { it.jsonObject }.single { it["name"]!!.jsonPrimitive.content == name }
        assertEquals("/media/exports/$name", listed["path"]!!.jsonPrimitive.content)
        assertContentEquals(File("/app/media/exports/$name").readBytes(), client.get("/media/exports/$name").readRawBytes())
        // No recordings in the range: Frigate refuses and nvr answers 502
        assertEquals(HttpStatusCode.BadGateway,
            client.post("/api/export-video") { json("""{"camera":"i4exp","startTime":"${t + 100}","endTime":"${t + 110}"}""") }.status)
        assertEquals(HttpStatusCode.OK, client.delete("/api/exports/$name").status)
        assertEquals(HttpStatusCode.NotFound, client.delete("/api/exports/$name").status)

        // A screenshot from a data URL
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        val dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
        val saved = client.post("/api/save-screenshot") { json("""{"dataUrl":"$dataUrl","filename":"i4shot.png"}""") }
        assertEquals("i4shot.png", saved.json().jsonObject["filename"]!!.jsonPrimitive.content)
        assertTrue(client.get("/api/list-screenshots").json().jsonArray.any { it.jsonObject["path"]!!.jsonPrimitive.content == "/media/screenshots/i4shot.png" })
        assertContentEquals(png, client.get("/media/screenshots/i4shot.png").readRawBytes())
        assertEquals(HttpStatusCode.OK, client.delete("/api/screenshots/i4shot.png").status)
        assertEquals(HttpStatusCode.NotFound, client.get("/media/screenshots/i4shot.png").status)

        File("/app/media/recordings/2001-02-03/12/i4exp").let { it.deleteRecursively(); it.parentFile.delete(); it.parentFile.parentFile.delete() }
        FrigateStub.stop()
    }
}
