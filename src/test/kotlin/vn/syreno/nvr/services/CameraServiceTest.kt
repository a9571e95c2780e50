package vn.syreno.nvr.services

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import stubs.FrigateStub
import stubs.OnvifCamera
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.models.Cameras

class CameraServiceTest {
    private fun start() {
        File("config").mkdirs()
        File("config/config.yml").writeText("cameras: {}\n")
        NvrTestApp.app
        CloudService.stop() // its start-up backfill would race the rows below
    }

    private fun rows() = transaction { Cameras.selectAll().associate { it[Cameras.slug] to it[Cameras.channelId] } }

    @Test
    fun `slug from name and host, kept by the channel on re-apply, removal matches channel id before slug`() = runBlocking {
        start()
        FrigateStub.start()
        val cam = OnvifCamera(8899, "admin", "i5pw")
        fun apply(ch: String, name: String, pass: String = "i5pw") =
            runBlocking { CameraService.applyAndPersistFromOnvif(ch, "127.0.0.1", 8899, "admin", pass, name) }

        assertEquals("c_ng_tr_c_2_127_0_0_1", apply("7", "Cổng Trước #2").getOrThrow().slug)
        assertEquals("c_ng_tr_c_2_127_0_0_1", apply("7", "Gate").getOrThrow().slug)
        assertEquals("Gate", transaction { Cameras.selectAll().single()[Cameras.displayName] })
        assertTrue(apply("8", "Other", pass = "wrong").isFailure)
        assertEquals(mapOf("c_ng_tr_c_2_127_0_0_1" to "7"), rows())

        transaction { Cameras.insert { it[slug] = "7"; it[displayName] = "Seven"; it[channelId] = "9" } }
        assertTrue(CameraService.removeAndPersist("7").isSuccess)
        assertEquals(mapOf("7" to "9"), rows())
        assertTrue(CameraService.removeAndPersist("7").isSuccess)
        assertEquals(emptyMap(), rows())
        assertTrue(CameraService.removeAndPersist("7").isFailure)
        cam.stop()
        FrigateStub.stop()
    }

    @Test
    fun `channel ids backfilled with the lowest free numbers, blank tokens filled`() {
        start()
        transaction {
            for ((s, ch) in listOf("i5a" to "1", "i5b" to "3", "i5c" to null, "i5d" to null))
                Cameras.insert { it[slug] = s; it[displayName] = s; it[channelId] = ch }
        }
        CameraService.backfillChannelIds()
        assertEquals(mapOf("i5a" to "1", "i5b" to "3", "i5c" to "2", "i5d" to "4"), rows())
        val d = transaction { Cameras.selectAll().where { Cameras.slug eq "i5d" }.single() }
        assertEquals(listOf("MediaProfile00401", "MediaProfile00402"), listOf(d[Cameras.mainToken], d[Cameras.subToken]))
        transaction { Cameras.deleteAll() }
    }
}
