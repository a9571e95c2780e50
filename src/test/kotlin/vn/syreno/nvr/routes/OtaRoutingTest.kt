package vn.syreno.nvr.routes

import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpStatusCode
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.watchdog.model.OtaConfig
import vn.syreno.watchdog.model.WatchdogConfig
import vn.syreno.watchdog.modules.AlertManager
import vn.syreno.watchdog.modules.EventLogger
import vn.syreno.watchdog.ota.OtaLayout
import vn.syreno.watchdog.ota.OtaOrchestrator
import vn.syreno.watchdog.ota.OtaTestKit
import vn.syreno.watchdog.ota.OtaVerifier

/**
 * nvr's OTA routes and the watchdog's OtaOrchestrator on one OTA folder: nvr's default ./data/ota is
 * the watchdog's PROJECT_DIR/data/ota with PROJECT_DIR = the working dir. The watchdog reaches nvr at
 * 127.0.0.1:3000 (relayed to the test host), the OTA server is a static file server on loopback, and
 * the docker CLI is stubs/docker (PATH, DOCKER_STUB_STATE, OTA_KEYRING_DIR and DEVICE_MODEL from the pom).
 */
class OtaRoutingTest {
    companion object {
        val model: String = System.getenv("DEVICE_MODEL")
        val work = File("ota-test").apply { deleteRecursively(); mkdirs() }
        val served = File(work, "server").apply { mkdirs() }
        val hits = mutableListOf<String>()
        val server = OtaTestKit.fileServer(served, hits)
        val key = OtaTestKit.newKey().also {
            File(System.getenv("OTA_KEYRING_DIR")).apply { deleteRecursively(); mkdirs() }.resolve("test.pub").writeText(OtaTestKit.pem(it.public))
        }
        // The watchdog's event log connects first, so nvr's database stays Exposed's default.
        val config = WatchdogConfig(ota = OtaConfig(manifest_url = "http://127.0.0.1:${server.address.port}/manifest.json", download_retries = 1))
        val db = EventLogger(File(work, "watchdog.db").path, 90)
        val ota = OtaOrchestrator(config, AlertManager(config, db), db, OtaLayout(File("").absoluteFile))
        val admin = NvrTestApp.client().also { runBlocking { it.post("/api/lock/setup") { json("""{"pattern":"1234"}""") } } }
        // The watchdog's fixed nvr address, relayed to the nvr on the test host.
        val nvrOn3000: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 3000), 0).apply {
            createContext("/") { ex ->
                val r = runBlocking { NvrTestApp.client().get(ex.requestURI.toString()) }
                val body = runBlocking { r.bodyAsBytes() }
                ex.sendResponseHeaders(r.status.value, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val installed = runBlocking { admin.get("/api/version").json().jsonObject["version"]!!.jsonPrimitive.content }
        val dockerState = File(System.getenv("DOCKER_STUB_STATE"))
    }

    private suspend fun upload(f: File) = admin.post("/api/ota/upload?filename=${f.name}") { setBody(f.readBytes()) }

    private suspend fun status(): JsonObject = admin.get("/api/ota/status").json().jsonObject

    private suspend fun watchdogStatus(): Map<String, String> =
        status()["status"]!!.jsonObject.filterValues { it is JsonPrimitive }.mapValues { it.value.jsonPrimitive.content }

    private fun serve(manifest: ByteArray) {
        File(served, "manifest.json").writeBytes(manifest)
        File(served, "manifest.json.sig").writeBytes(OtaTestKit.sig(manifest, key))
    }

    @Test
    fun `upload, status, apply handed to the watchdog up to SWAPPING, busy 409 and delete`() = runBlocking {
        dockerState.parentFile.mkdirs()
        dockerState.writeText("""{"images":{"nvr-wrapper:latest":"sha256:old"}}""")
        val keyring = ota.start()

        val pkg = OtaTestKit.pkg(work, "nvr-99.0.0.tar.gz", model, "99.0.0", key)
        val up = upload(pkg)
        assertEquals(HttpStatusCode.OK, up.status)
        assertEquals(pkg.length(), up.json().jsonObject["size"]!!.jsonPrimitive.long)
        assertEquals(OtaVerifier.sha256Hex(pkg), up.json().jsonObject["sha256"]!!.jsonPrimitive.content)
        File(work, "notes.zip").writeText("not an archive")
        assertEquals(HttpStatusCode.BadRequest, upload(File(work, "notes.zip")).status)

        val st = status()
        assertTrue(pkg.name in st["packages"]!!.jsonArray.map { it.jsonObject["filename"]!!.jsonPrimitive.content })
        assertEquals("IDLE", watchdogStatus()["state"])
        assertEquals(installed, st["state"]!!.jsonObject["installedVersion"]!!.jsonPrimitive.content)

        assertEquals(HttpStatusCode.OK, admin.post("/api/ota/apply?filename=${pkg.name}").status)
        ota.pollOnce(keyring)
        assertEquals("SWAPPING", watchdogStatus()["state"])
        assertEquals("99.0.0", watchdogStatus()["version"])
        val plan = Json.parseToJsonElement(File("data/ota/apply-plan.json").readText()).jsonObject
        assertEquals("99.0.0", plan["toVersion"]!!.jsonPrimitive.content)
        assertEquals(listOf("nvr-wrapper:latest"), plan["imageTags"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertTrue(File("data/ota/trigger").isFile)
        val images = Json.parseToJsonElement(dockerState.readText()).jsonObject["images"]!!.jsonObject
        assertEquals("sha256:old", images["nvr-ota-rollback/nvr-wrapper:99.0.0-prev"]!!.jsonPrimitive.content)
        assertEquals(images["nvr-wrapper:99.0.0"], images["nvr-wrapper:latest"])
        assertEquals(HttpStatusCode.Conflict, admin.post("/api/ota/apply?filename=${pkg.name}").status)

        ota.start() // the watchdog restarts: IDLE again
        assertEquals(HttpStatusCode.OK, admin.delete("/api/ota/package?filename=${pkg.name}").status)
        assertFalse(File("data/ota/incoming/${pkg.name}").exists())
        assertFalse(pkg.name in status()["packages"]!!.jsonArray.map { it.jsonObject["filename"]!!.jsonPrimitive.content })
    }

    @Test
    fun `check-now fetches the signed manifest to its gates, and bad packages fail with their codes`() = runBlocking {
        val keyring = ota.start()
        serve(OtaTestKit.manifest(model, installed))
        assertEquals(HttpStatusCode.OK, admin.post("/api/ota/check-now").status)
        ota.pollOnce(keyring)
        assertEquals(listOf("/manifest.json", "/manifest.json.sig"), hits.takeLast(2))
        assertEquals("IDLE", watchdogStatus()["state"])
        assertTrue(installed in watchdogStatus()["message"]!!)

        for ((manifest, code) in listOf(OtaTestKit.manifest(model, "0.0.1") to "BELOW_FLOOR",
                OtaTestKit.manifest("OTHER-MODEL", "99.0.0") to "MODEL_MISMATCH")) {
            serve(manifest)
            admin.post("/api/ota/check-now")
            ota.pollOnce(keyring)
            assertEquals("REJECTED" to code, watchdogStatus().let { it["state"] to it["errorCode"] })
        }

        val badSig = OtaTestKit.pkg(work, "nvr-badsig.tar.gz", model, "99.0.1", OtaTestKit.newKey())
        val tampered = OtaTestKit.pkg(work, "nvr-tampered.tar.gz", model, "99.0.2", key, tamper = true)
        for ((pkg, code) in listOf(badSig to "SIG_INVALID", tampered to "OVERLAY_SHA_MISMATCH")) {
            assertEquals(HttpStatusCode.OK, upload(pkg).status)
            assertEquals(HttpStatusCode.OK, admin.post("/api/ota/apply?filename=${pkg.name}").status)
            ota.pollOnce(keyring)
            assertEquals("REJECTED" to code, watchdogStatus().let { it["state"] to it["errorCode"] })
        }
    }
}
