package vn.syreno.watchdog.modules

import java.io.File
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.io.TempDir

class EventLoggerTest {
    @TempDir
    lateinit var dir: File

    /**
     * Writes rows straight into Events so a test can place them at any timestamp in the past.
     */
    private fun insertAt(type: EventType, at: LocalDateTime) = transaction {
        Events.insert {
            it[Events.type] = type.name
            it[Events.message] = type.name
            it[Events.timestamp] = at
            it[Events.severity] = Severity.INFO.name
        }
    }

    @Test
    fun `log, resolve and read back events`() {
        val db = EventLogger(File(dir, "w.db").path, keepDays = 90)
        db.log(EventType.NETWORK_DOWN, "down", severity = Severity.ERROR)
        db.log(EventType.CPU_HIGH, "cpu", "details")
        db.resolveEvent(EventType.NETWORK_DOWN)

        // Events come back in the order they were logged, so index 0 is the NETWORK_DOWN.
        val events = db.getEvents(24)
        assertEquals(listOf(EventType.NETWORK_DOWN, EventType.CPU_HIGH), events.map { it.type })
        assertTrue(events[0].resolved)
        assertEquals(Severity.ERROR, events[0].severity)
        assertEquals(false, events[1].resolved)
        assertEquals("details", events[1].details)
    }

    @Test
    fun `downtime sums each NVR_DOWN to the next restart or now, and old rows are pruned`() {
        val db = EventLogger(File(dir, "d.db").path, keepDays = 1)
        val now = LocalDateTime.now()
        insertAt(EventType.NVR_DOWN, now.minusDays(3))
        insertAt(EventType.NVR_DOWN, now.minusHours(5))
        // SelfHealingEngine logs a second NVR_DOWN for the same outage: counted from the first
        insertAt(EventType.NVR_DOWN, now.minusHours(5).plusMinutes(1))
        insertAt(EventType.NVR_RESTARTED, now.minusHours(4))
        insertAt(EventType.NVR_DOWN, now.minusMinutes(10))

        // The row 3 days old is outside the 24 h window. The outage from -5 h to the restart at -4
        // h gives 3600 s, and the open one from -10 min to now gives 600 s: 4200 s, with 10 s
        // slack for test run time.
        val down = db.getDowntimeSeconds(24)
        assertTrue(down in 4200L..4210L, "downtime $down")

        // With keepDays = 1 only the row 3 days old goes, leaving 4 of 5.
        db.pruneOldLogs()
        assertEquals(4, db.getEvents(24 * 7).size)
    }
}
