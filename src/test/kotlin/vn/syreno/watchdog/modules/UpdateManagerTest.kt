/*
 * Runs UpdateManager.checkForUpdates against docker state in which the nvr-wrapper tag points at
 * sha256:old locally and at sha256:new in the registry. The container's health URL is a loopback
 * HTTP server. That server answers 200 only while the docker state shows nvr-wrapper running
 * goodImage, so goodImage decides whether the new image passes, giving an update, or fails, giving
 * a rollback. State and the compose file are written before each test, and the compose file and
 * version state are removed after it.
 */
package vn.syreno.watchdog.modules

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import vn.syreno.watchdog.model.ContainerConfig
import vn.syreno.watchdog.model.UpdateConfig

class UpdateManagerTest {
    @TempDir
    lateinit var dir: File
    private val telegram = startTelegram()
    /**
     * Written only once an updated container is healthy. Deleting it around each test means its
     * presence comes from that test alone.
     */
    private val versionState = File(System.getenv("DATA_DIR"), "version_state.json")
    /**
     * The compose file the updater recreates the service from, through `compose -f <this path> up
     * -d`.
     */
    private val compose = File(System.getenv("PROJECT_DIR"), "docker-compose.yml")

    // The container's /api/health: answers 2xx only while it runs the image the test calls good
    private var goodImage = ""
    /**
     * Port 0 takes a free port, which updater() then puts into the health URL through
     * app.address.port.
     */
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/health") { ex ->
            ex.sendResponseHeaders(if (DockerApi().getContainerImageId("nvr-wrapper") == goodImage) 200 else 503, -1)
            ex.close()
        }
        start()
    }

    @BeforeTest
    fun seed() {
        dockerState(
            """{"containers":{"nvr-wrapper":{"status":"running","ref":"nvr-wrapper:latest","image":"sha256:old"}},
               "images":{"nvr-wrapper:latest":"sha256:old"},"registry":{"nvr-wrapper:latest":"sha256:new"},
               "labels":{"sha256:new":{"org.opencontainers.image.revision":"abcdef0123"}}}"""
        )
        // Declares nvr-wrapper with the same tag the config watches, so `compose up -d
        // nvr-wrapper` has a service to recreate.
        compose.writeText("services:\n  nvr-wrapper:\n    image: nvr-wrapper:latest\n")
        versionState.delete()
    }

    @AfterTest
    fun stop() {
        telegram.stop()
        app.stop(0)
        compose.delete()
        versionState.delete()
    }

    /**
     * healthWaitSeconds becomes UpdateConfig.health_wait_seconds: a long wait for the passing
     * case, 1 second for the failing one.
     */
    private fun updater(healthWaitSeconds: Long) = EventLogger(File(dir, "w.db").path, 90).let { db ->
        val config = calm.copy(
            containers = listOf(ContainerConfig("nvr-wrapper", "nvr-wrapper:latest", "http://127.0.0.1:${app.address.port}/api/health", managed = true)),
            update = UpdateConfig(health_wait_seconds = healthWaitSeconds),
        )
        UpdateManager(config, AlertManager(config, db), db) to db
    }

    @Test
    fun `a newer image is pulled, the container recreated and once healthy its version recorded`() = runTest {
        goodImage = "sha256:new"
        val (updates, db) = updater(120)
        updates.checkForUpdates()
        // After the update, the container runs the registry's image.
        assertEquals("sha256:new", DockerApi().getContainerImageId("nvr-wrapper"))
        assertTrue(""""container":"nvr-wrapper","imageId":"sha256:new"""" in versionState.readText())
        val calls = dockerCalls()
        // The full update path is pull, recreate through compose, then removing the superseded
        // image.
        assertTrue("pull nvr-wrapper:latest" in calls && "compose -f $compose up -d nvr-wrapper" in calls && "rmi sha256:old" in calls, "$calls")
        assertEquals(1, db.getEvents(1).count { it.type == EventType.UPDATE_SUCCESS })
        // The version shown is the first seven characters of the image's revision label, so
        // abcdef0123 becomes abcdef0.
        assertTrue(telegram.texts().single().endsWith("<b>nvr-wrapper</b> cập nhật thành công!\n📦 Version: <code>abcdef0</code>"))
    }

    // runTest: the 5 s pauses between health probes pass on virtual time
    @Test
    fun `with a failing health check the update is rolled back to the old image`() = runTest {
        goodImage = "sha256:old"
        // goodImage is the old id, so the new container gets 503 until the 1-second wait runs out.
        val (updates, db) = updater(1)
        updates.checkForUpdates()
        assertEquals("sha256:old", DockerApi().getContainerImageId("nvr-wrapper"))
        // No version is recorded for an update that failed its health check.
        assertFalse(versionState.exists())
        val calls = dockerCalls()
        // The rollback removes the new container and points the tag back at the old image id.
        assertTrue(calls.containsAll(listOf("rm -f nvr-wrapper", "tag sha256:old nvr-wrapper:latest")), "$calls")
        // ALERT_SENT entries are left out so the exact order of the update's own events can be
        // checked.
        assertEquals(
            listOf(EventType.UPDATE_STARTED, EventType.UPDATE_FAILED, EventType.ROLLBACK_SUCCESS),
            db.getEvents(1).map { it.type }.filter { it != EventType.ALERT_SENT }
        )
        // The rollback notice is the second message sent.
        assertTrue(telegram.texts()[1].endsWith("<b>nvr-wrapper</b> đã rollback thành công về image cũ!"), telegram.texts()[1])
    }
}
