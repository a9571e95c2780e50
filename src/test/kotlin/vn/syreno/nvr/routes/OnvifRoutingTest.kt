package vn.syreno.nvr.routes

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.yaml.snakeyaml.Yaml
import stubs.FrigateStub
import stubs.OnvifCamera
import stubs.OnvifCamera.PtzCommand
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.CameraService
import vn.syreno.nvr.utils.CryptoUtils

class OnvifRoutingTest {
    private fun JsonElement.str(key: String) = jsonObject[key]!!.jsonPrimitive.content

    @Test
    fun `scan, probe, test-connection, add device with Frigate restart, PTZ through the ONVIF camera`() = runBlocking {
        File("config").mkdirs()
        File("config/config.yml").writeText("cameras: {}\ngo2rtc:\n  streams: {}\n")
        FrigateStub.start()
        val cam = OnvifCamera(8899, "admin", "i5pass", discoveryPort = 3703, name = "I5Cam")
        val client = NvrTestApp.client()
        client.post("/api/lock/setup") { json("""{"pattern":"1234"}""") }

        val scan = client.get("/api/onvif/scan").json().jsonArray
        assertEquals(listOf("I5Cam" to "127.0.0.1"), scan.map { it.str("name") to it.str("ip") })

        val main = "rtsp://admin:i5pass@127.0.0.1:554/Streaming/Channels/101"
        val sub = "rtsp://admin:i5pass@127.0.0.1:554/Streaming/Channels/102"
        val creds = """"username":"admin","password":"i5pass""""
        // the stand-in, like many cameras, refuses a WS-Security nonce it has seen: each request of the probe needs its own
        val probe = client.post("/api/probe-onvif") { json("""{"ip":"127.0.0.1","port":8899,$creds}""") }.json()
        assertEquals(listOf(cam.model, main, sub), listOf(probe.jsonObject["deviceInfo"]!!.str("Model"), probe.str("streamUri"), probe.str("subStreamUri")))
        val badProbe = client.post("/api/probe-onvif") { json("""{"ip":"127.0.0.1","port":8899,"username":"admin","password":"x"}""") }
        assertEquals(HttpStatusCode.InternalServerError, badProbe.status)
        assertTrue("check credentials" in badProbe.json().str("error"))

        // test-connection and /api/onvif/ptz go to ONVIF_DEFAULT_ENDPOINT, the stand-in
        val test = client.post("/api/onvif/test-connection") { json("{$creds}") }.json()
        assertEquals(cam.model, test.str("model"))
        assertEquals(cam.profiles, test.jsonObject["profiles"]!!.jsonArray.map { it.jsonPrimitive.content })
        val badTest = client.post("/api/onvif/test-connection") { json("""{"username":"admin","password":"x"}""") }
        assertEquals(HttpStatusCode.BadGateway, badTest.status)
        assertTrue("HTTP 400" in badTest.json().str("error"))

        val restartedBefore = FrigateStub.startedAt
        val add = """{"device":{"name":"I5 Cam","ip":"127.0.0.1","port":8899},"credentials":{$creds}}"""
        val added = client.post("/api/onvif/add-device") { json(add) }.json().jsonObject
        assertEquals(true, added["frigateRestarted"]!!.jsonPrimitive.boolean)
        val slug = "i5_cam_127_0_0_1"
        val row = transaction { Cameras.selectAll().where { Cameras.slug eq slug }.single() }
        assertEquals(listOf("1", "MediaProfile00101", "MediaProfile00102", main, cam.model, "8899"),
            listOf(row[Cameras.channelId], row[Cameras.mainToken], row[Cameras.subToken], row[Cameras.rtspUrl], row[Cameras.model], "${row[Cameras.onvifPort]}"))
        assertNotEquals("i5pass", row[Cameras.passwordEncrypted])
        assertEquals("i5pass", CryptoUtils.decrypt(row[Cameras.passwordEncrypted]!!))
        val yaml = Yaml().load<Map<String, Map<String, Any>>>(File("config/config.yml").readText())
        val streams = yaml["go2rtc"]!!["streams"] as Map<*, *>
        assertEquals(listOf(listOf(main), listOf(sub), "rtsp://127.0.0.1:8554/$slug", "rtsp://127.0.0.1:8554/${slug}_sub"),
            listOf(streams[slug], streams["${slug}_sub"], streams["1_main"], streams["1_sub"]))
        assertTrue("rtsp://127.0.0.1:8554/$slug" in yaml["cameras"]!![slug].toString())
        // Frigate restarted and reloaded go2rtc from config.yml
        assertNotEquals(restartedBefore, FrigateStub.startedAt)
        assertEquals(listOf(main), FrigateStub.streams[slug])
        assertEquals(HttpStatusCode.BadRequest, client.post("/api/onvif/add-device") { json(add) }.status)

        // PTZ: capabilities asked of the camera; move refused while the row has PTZ off
        val caps = client.get("/api/cameras/$slug/ptz/capabilities").json().jsonObject
        assertEquals(listOf(true, true, true), listOf("hasPtz", "hasPanTilt", "hasZoom").map { caps[it]!!.jsonPrimitive.boolean })
        assertEquals(HttpStatusCode.NoContent, client.post("/api/cameras/$slug/ptz/move") { json("""{"pan":0.5}""") }.status)
        assertEquals(emptyList(), cam.ptzCommands)
        // as an adopted camera gets it: PTZ detected over ONVIF
        CameraService.autoDetectPtz(slug, "127.0.0.1", 8899, "admin", "i5pass")
        assertEquals("full", transaction { Cameras.selectAll().where { Cameras.slug eq slug }.single()[Cameras.ptzMode] })
        cam.ptzCommands.clear()
        assertEquals(HttpStatusCode.OK, client.post("/api/cameras/$slug/ptz/move") { json("""{"pan":0.5,"tilt":-0.25}""") }.status)
        assertEquals(HttpStatusCode.OK, client.post("/api/cameras/$slug/ptz/stop").status)
        val ptz = client.post("/api/onvif/ptz") { json("""{$creds,"action":"move","zoom":0.3}""") }.json()
        assertEquals("Profile_1", ptz.str("profileToken"))
        assertEquals(listOf(PtzCommand("move", "Profile_1", 0.5, -0.25), PtzCommand("stop", "Profile_1"),
            PtzCommand("move", "Profile_1", zoom = 0.3)), cam.ptzCommands)

        cam.stop()
        FrigateStub.stop()
    }
}
