/*
 * Boots the nvr once over a seeded old layout and checks what startup leaves behind. The
 * beforeStart hook runs inside NvrTestApp's lazy start, after data/ is wiped and before the module
 * starts, so it must be set before the first client() call. It writes a cloud_cameras row into
 * data/nvr.db and a config.yml camera with zones. The checks then read the files, tables, log and
 * media routes the start produced.
 */
package vn.syreno.nvr

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.models.CloudCameras
import vn.syreno.nvr.models.IntegrationSettings

class ApplicationTest {
    @Test
    fun `start prepares data dir, schema, migration, seed, backfill, session key and media`() = runBlocking {
        // Assigned before any client() call, because NvrTestApp.app is lazy and calls the hook
        // only on its first access.
        NvrTestApp.beforeStart = {
            // A box upgraded from the old layout: a cloud_cameras row and a config.yml camera with zones
            File("data").mkdirs()
            val old = Database.connect("jdbc:sqlite:data/nvr.db", driver = "org.sqlite.JDBC")
            transaction(old) {
                // The old table is created over this separate connection so startup finds a legacy
                // row to migrate.
                SchemaUtils.create(CloudCameras)
                // Channel 7 lines up with the config.yml key cam_7, which the checks below expect
                // as the migrated slug and channel.
                CloudCameras.insert {
                    it[channelId] = "7"; it[name] = "Gate"; it[ip] = "127.0.0.1"; it[port] = 8000
                    it[username] = "admin"; it[password] = "pw"; it[mainToken] = "MediaProfile00701"
                    it[subToken] = "MediaProfile00702"; it[rtspUrl] = "rtsp://127.0.0.1:554/main"
                }
            }
            File("config").mkdirs()
            File("config/config.yml").writeText("cameras:\n  cam_7:\n    zones:\n      door: {coordinates: '0,0,1,0,1,1'}\n")
        }
        // /app/media lies outside the data dir NvrTestApp wipes, so this clip is removed by hand
        // at the end.
        File("/app/media/exports").mkdirs()
        File("/app/media/exports/start-test.mp4").writeText("clip")
        // Attached before the start so the messages logged during startup are captured.
        val log = ListAppender<ILoggingEvent>().also { it.start(); (LoggerFactory.getLogger("SystemLog") as Logger).addAppender(it) }

        // The first client() starts the app, running the hook above.
        val client = NvrTestApp.client()
        assertEquals(HttpStatusCode.OK, client.get("/api/lock/status").status)
        assertTrue(File("data/nvr.db").isFile)
        assertTrue(File("data/session_secret").isFile)
        transaction {
            // single() fails on zero or several rows, so the migration must yield exactly one
            // camera.
            val cam = Cameras.selectAll().single()
            assertEquals("cam_7", cam[Cameras.slug])
            assertEquals("7", cam[Cameras.channelId])
            assertEquals("on", cam[Cameras.aiIntent])
            assertEquals("admin", IntegrationSettings.selectAll().single()[IntegrationSettings.username])
        }
        // the seed is logged without the account's password
        assertTrue(log.list.any { "INTEGRATION_SEED" in it.formattedMessage })
        // Checks every captured message, not only the seed line.
        assertTrue(log.list.none { "CHANGE_ME" in it.formattedMessage })
        assertEquals("clip", client.get("/media/exports/start-test.mp4").bodyAsText())
        // A missing recording gives 404 rather than an error page or an empty 200.
        assertEquals(HttpStatusCode.NotFound, client.get("/media/recordings/x.mp4").status)
        File("/app/media/exports/start-test.mp4").delete()
        // Makes runBlocking, and so the test method, return Unit; with delete()'s Boolean last,
        // JUnit would not run the method.
        Unit
    }
}
