package vn.syreno.watchdog.modules

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.io.TempDir

class AlertManagerTest {
    @TempDir
    lateinit var dir: File
    private var telegram = startTelegram()

    @AfterTest
    fun stop() = telegram.stop()

    @Test
    fun `each alert type waits out a 15 minute cooldown and at most 20 alerts go out an hour`() {
        val db = EventLogger(File(dir, "w.db").path, 90)
        val alerts = AlertManager(calm, db)
        @Suppress("UNCHECKED_CAST")
        val sentAt = AlertManager::class.java.getDeclaredField("cooldowns").apply { isAccessible = true }
            .get(alerts) as MutableMap<AlertType, Long>
        fun quarterHourLater() = sentAt.replaceAll { _, t -> t - 15 * 60_000L }

        alerts.sendAlert(AlertEvent(AlertType.CPU_HIGH, "cpu 1"))
        alerts.sendAlert(AlertEvent(AlertType.CPU_HIGH, "cpu 2"))
        assertEquals(listOf("cpu 1"), telegram.texts())
        quarterHourLater()
        alerts.sendAlert(AlertEvent(AlertType.CPU_HIGH, "cpu 3"))
        assertEquals(listOf("cpu 1", "cpu 3"), telegram.texts())

        // Every type once (CPU_HIGH is cooling down), then every type again a quarter later: the cap stops at 20
        AlertType.entries.forEach { alerts.sendAlert(AlertEvent(it, "a $it")) }
        assertEquals(16, telegram.messages.size)
        quarterHourLater()
        AlertType.entries.forEach { alerts.sendAlert(AlertEvent(it, "b $it")) }
        assertEquals(AlertType.entries.take(4).map { "b $it" }, telegram.texts().drop(16))
        assertEquals(20, db.getEvents(1).count { it.type == EventType.ALERT_SENT })
    }

    @Test
    fun `an alert Telegram did not take is not logged as sent nor held back, and a stalled Telegram times out`() {
        val db = EventLogger(File(dir, "w.db").path, 90)
        val alerts = AlertManager(calm, db)
        telegram.stop()
        // Telegram's port takes the connection and never answers
        ServerSocket(URI(System.getenv("TELEGRAM_API_URL")).port, 50, InetAddress.getLoopbackAddress()).use {
            assertTimeoutPreemptively(Duration.ofSeconds(30)) { alerts.sendAlert(AlertEvent(AlertType.CPU_HIGH, "cpu 1")) }
        }
        telegram = startTelegram()
        alerts.sendAlert(AlertEvent(AlertType.CPU_HIGH, "cpu 2"))
        assertEquals(listOf("cpu 2"), telegram.texts())
        assertEquals(1, db.getEvents(1).count { it.type == EventType.ALERT_SENT })
    }
}
