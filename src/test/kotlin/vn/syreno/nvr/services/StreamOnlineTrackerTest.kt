package vn.syreno.nvr.services

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory
import stubs.FrigateStub
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.models.Cameras

class StreamOnlineTrackerTest {
    @Test
    fun `camera online from Frigate fps, offline when it stops, held when Frigate is down, health STATS logged`() = runBlocking {
        val health = ListAppender<ILoggingEvent>().apply { start() }
        (LoggerFactory.getLogger("HealthLog") as Logger).addAppender(health)
        File("config").mkdirs()
        File("config/config.yml").writeText("cameras:\n  i4trk:\n    detect: {fps: 5}\n")
        FrigateStub.start()
        NvrTestApp.app
        StreamOnlineTracker.stop() // polls are driven below
        transaction { Cameras.insert { it[slug] = "i4trk"; it[displayName] = "Trk"; it[channelId] = "41" } }

        StreamOnlineTracker.pollOnce()
        assertEquals(true, StreamOnlineTracker.stateOf("41"))

        // The camera stops: a short silence keeps it online
        File("config/config.yml").writeText("cameras:\n  i4trk:\n    enabled: false\n")
        StreamOnlineTracker.pollOnce()
        assertEquals(true, StreamOnlineTracker.stateOf("41"))
        // Frigate up for a minute, last frame 31 s ago, state published 61 s ago, no restart hold
        val now = System.currentTimeMillis()
        FrigateStub.startedAt = now - 60_000
        StreamOnlineTracker.lastFrameAt["41"] = now - 31_000
        StreamOnlineTracker.publishedAt["41"] = now - 61_000
        StreamOnlineTracker.holdUntilMs = 0
        StreamOnlineTracker.pollOnce()
        assertEquals(false, StreamOnlineTracker.stateOf("41"))

        // Frigate down: the published state is held
        FrigateStub.stop()
        File("config/config.yml").writeText("cameras:\n  i4trk: {}\n")
        StreamOnlineTracker.pollOnce()
        assertEquals(false, StreamOnlineTracker.stateOf("41"))

        repeat(50) { if (health.list.none { "[STATS]" in it.formattedMessage }) delay(200) }
        assertTrue(health.list.any { "[STATS]" in it.formattedMessage && "CPU=" in it.formattedMessage })
    }
}
