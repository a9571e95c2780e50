package vn.syreno.nvr.routes

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json

class ConfigRoutingTest {
    @Test
    fun `config yml read and written, invalid YAML refused`() = runBlocking {
        File("config").mkdirs()
        File("config/config.yml").delete()
        val client = NvrTestApp.client()
        client.post("/api/lock/setup") { json("""{"pattern":"1234"}""") }

        assertEquals(HttpStatusCode.NotFound, client.get("/api/config").status)
        val yaml = "mqtt:\n  host: 127.0.0.1\nrecord:\n  enabled: true\n"
        assertEquals(HttpStatusCode.OK, client.post("/api/config") { setBody(yaml) }.status)
        assertEquals(yaml, client.get("/api/config").bodyAsText())

        assertEquals(HttpStatusCode.BadRequest, client.post("/api/config") { setBody("mqtt: [127.0.0.1\n") }.status)
        assertEquals(HttpStatusCode.BadRequest, client.post("/api/config") { setBody("") }.status)
        assertEquals(yaml, File("config/config.yml").readText())
    }
}
