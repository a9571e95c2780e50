/*
 * Drives NetworkMonitor.checkNetwork by hand against a temporary event log and the Telegram server
 * from startTelegram. It uses reflection to swap the private CHECK_HOST so that pings fail, then
 * succeed. The test checks that four failed checks stay silent, that exactly one NETWORK_DOWN
 * event and one alert follow, and that a single good ping resolves that event and logs
 * NETWORK_RESTORED.
 */
package vn.syreno.watchdog.modules

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class NetworkMonitorTest {
    @TempDir
    lateinit var dir: File
    private val telegram = startTelegram()

    @AfterTest
    fun stop() = telegram.stop()

    @Test
    fun `an unreachable target raises NETWORK_DOWN after five failures and NETWORK_RESTORED when it answers again`() {
        val db = EventLogger(File(dir, "w.db").path, 90)
        val network = NetworkMonitor(calm, AlertManager(calm, db), db)
        // CHECK_HOST is a private field, so isAccessible lets the test both read it and overwrite
        // it on this instance.
        val target = NetworkMonitor::class.java.getDeclaredField("CHECK_HOST").apply { isAccessible = true }
        assertEquals("127.0.0.1", target.get(network)) // NETWORK_CHECK_HOST from the pom
        // The limited broadcast address: the kernel refuses the ping, nothing leaves the machine
        target.set(network, "255.255.255.255")
        // Four failures are below the count named in the alert text, so neither the log nor
        // Telegram may hold anything yet.
        repeat(4) { network.checkNetwork() }
        assertTrue(db.getEvents(1).isEmpty() && telegram.messages.isEmpty())
        // The fifth failure raises the alert. The sixth must not raise a second event or message,
        // which is why the counts below are one.
        repeat(2) { network.checkNetwork() }
        assertEquals(1, db.getEvents(1).count { it.type == EventType.NETWORK_DOWN })
        assertEquals(
            listOf("📡 <b>Mất kết nối mạng!</b>\n🔁 Ping 255.255.255.255 thất bại 5 lần liên tiếp\n⚠️ Kiểm tra cáp mạng / modem"),
            telegram.texts()
        )

        target.set(network, "127.0.0.1")
        // One successful check is enough to end the outage.
        network.checkNetwork()
        val events = db.getEvents(1)
        // single also proves the failures logged no second NETWORK_DOWN, and the restore marked
        // that one resolved.
        assertTrue(events.single { it.type == EventType.NETWORK_DOWN }.resolved)
        assertEquals(1, events.count { it.type == EventType.NETWORK_RESTORED })
        assertEquals("✅ <b>Mạng đã kết nối lại!</b>", telegram.texts().last())
    }
}
