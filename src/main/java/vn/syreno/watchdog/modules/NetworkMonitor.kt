/*
 * Watches outbound connectivity by polling one host on a fixed interval and turning repeated
 * failures into a single outage record and alert. run loops forever, calling checkNetwork and then
 * sleeping, and logs any exception so one bad check does not end the loop. checkNetwork keeps two
 * mutable fields between calls: failCount counts consecutive failures, and wasDown latches once an
 * outage has been reported. Its first success after an outage logs the restoration, resolves the
 * earlier NETWORK_DOWN event and sends a recovery alert. These fields are not synchronized, so
 * checks are expected to run one at a time.
 */
package vn.syreno.watchdog.modules

import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.delay
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.WatchdogConfig

/**
 * Network Monitor
 * Pings 8.8.8.8 every 2 minutes; after 5 consecutive failures triggers a Telegram alert.
 */
class NetworkMonitor(
    private val config: WatchdogConfig,
    private val alertManager: AlertManager,
    private val db: EventLogger
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    private var wasDown = false
    private var failCount = 0
    private val CHECK_INTERVAL_MS = 2 * 60_000L
    private val MAX_FAILS = 5
    /**
     * A blank or unset NETWORK_CHECK_HOST falls back to the default host.
     */
    private val CHECK_HOST = System.getenv("NETWORK_CHECK_HOST")?.takeIf { it.isNotBlank() } ?: "8.8.8.8"

    suspend fun run() {
        while (true) {
            try {
                checkNetwork()
            } catch (e: Exception) {
                log.error("NetworkMonitor error: ${e.message}")
            }
            delay(CHECK_INTERVAL_MS)
        }
    }

    internal fun checkNetwork() {
        val reachable = isReachable(CHECK_HOST)

        if (!reachable) {
            failCount++
            log.warn("Network ping failed ($failCount/$MAX_FAILS)")
            // The wasDown latch means only the fifth straight failure reports; failures 6, 7 and
            // so on just keep raising failCount until the network returns.
            if (failCount >= MAX_FAILS && !wasDown) {
                wasDown = true
                db.log(
                    EventType.NETWORK_DOWN,
                    "Network unreachable after $failCount attempts",
                    severity = Severity.ERROR
                )
                alertManager.sendAlert(
                    AlertEvent(
                        AlertType.NETWORK_DOWN,
                        "📡 <b>Mất kết nối mạng!</b>\n" +
                            "🔁 Ping $CHECK_HOST thất bại $failCount lần liên tiếp\n" +
                            "⚠️ Kiểm tra cáp mạng / modem"
                    )
                )
            }
        } else if (wasDown) {
            // The state is reset before logging so the next outage again needs five new failures;
            // the restore is logged before the down event is resolved.
            wasDown = false
            failCount = 0
            db.log(EventType.NETWORK_RESTORED, "Network connection restored", severity = Severity.INFO)
            db.resolveEvent(EventType.NETWORK_DOWN)
            alertManager.sendAlert(
                AlertEvent(AlertType.NETWORK_RESTORED, "✅ <b>Mạng đã kết nối lại!</b>")
            )
        } else {
            // A success while not down clears partial streaks, so four failures followed by one
            // success leave no event and restart the count at 0.
            failCount = 0
        }
    }

    private fun isReachable(host: String): Boolean {
        // Times out after 3000 ms; UnknownHostException is a subclass of IOException, so a failed
        // name lookup also counts as unreachable.
        return try {
            InetAddress.getByName(host).isReachable(3000)
        } catch (e: IOException) {
            false
        }
    }
}
