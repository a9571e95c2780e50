/*
 * Reacts to two incidents: a container reported down and a disk over its threshold. For a down
 * container it keeps a per-name list of restart times from the past hour and refuses to restart
 * once that count reaches the configured hourly cap, alerting instead. Otherwise it restarts the
 * container, waits 30 seconds and checks its state before logging and alerting. For a full disk it
 * deletes files from the recordings directory in the order docker.listOldest returns them,
 * rechecking usage before each delete. Every outcome goes to the event logger, and most also go to
 * the alert manager.
 */
package vn.syreno.watchdog.modules

import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.WatchdogConfig

/**
 * Self-Healing Engine
 * Can thiệp tự động khi phát hiện sự cố.
 *
 * Capabilities:
 * - Restart Docker container khi down (max N lần/giờ)
 * - Dọn disk khi vượt ngưỡng
 * - Rate-limit số lần restart
 */
class SelfHealingEngine(
    private val config: WatchdogConfig,
    private val alertManager: AlertManager,
    private val db: EventLogger,
) {
    private val log = LoggerFactory.getLogger(javaClass)
    private val docker = DockerApi()
    /**
     * Read once at construction, and falls back to "/recordings" when RECORDINGS_DIR is unset.
     */
    internal val recordingsDir = System.getenv("RECORDINGS_DIR") ?: "/recordings"

    // Track restart counts: containerName -> list of restart timestamps (epoch ms)
    private val restartHistory = ConcurrentHashMap<String, MutableList<Long>>()

    suspend fun handleContainerDown(name: String) {
        val now = Instant.now().toEpochMilli()
        val oneHourAgo = now - 3_600_000L

        val history = restartHistory.getOrPut(name) { mutableListOf() }
        // Pruning on every call makes the list size a sliding one-hour count; e.g. with a cap of 3
        // and restarts 10, 40 and 55 minutes ago a new call is refused, but one from 70 minutes
        // ago would already be dropped.
        history.removeIf { it < oneHourAgo }

        if (history.size >= config.self_healing.max_restarts_per_hour) {
            val msg = "⛔ <b>$name</b> đã restart ${history.size} lần/giờ — cần can thiệp thủ công!"
            log.error(msg)
            alertManager.sendAlert(AlertEvent(AlertType.CRITICAL, msg))
            db.log(EventType.CONTAINER_DOWN, "Max restarts reached for $name — manual intervention needed", severity = Severity.CRITICAL)
            return
        }

        log.info("Restarting container $name (attempt ${history.size + 1}/${config.self_healing.max_restarts_per_hour} this hour)")
        db.log(EventType.NVR_DOWN, "Initiating restart of $name")

        val success = docker.restartContainer(name)
        // The attempt is recorded whether or not the restart call succeeded, so failed attempts
        // also count against the hourly cap.
        history.add(now)

        if (success) {
            // delay suspends the coroutine instead of blocking a thread, so this call returns only
            // after the wait and the state check.
            delay(30_000L) // Wait 30s for container to start
            val state = docker.getContainerState(name)
            if (state == "running" || state == "healthy") {
                db.log(EventType.NVR_RESTARTED, "Container $name restarted successfully", severity = Severity.INFO)
                db.resolveEvent(EventType.NVR_DOWN) // Resolve the down event
                alertManager.sendAlert(AlertEvent(AlertType.CONTAINER_RESTARTED, "✅ <b>$name</b> đã restart thành công"))
            } else {
                db.log(EventType.CONTAINER_DOWN, "Container $name still not running after restart (state=$state)", severity = Severity.ERROR)
                alertManager.sendAlert(AlertEvent(AlertType.CONTAINER_DOWN, "❌ <b>$name</b> không khôi phục sau restart (state: $state)"))
            }
        } else {
            db.log(EventType.CONTAINER_DOWN, "docker restart $name failed", severity = Severity.ERROR)
        }
    }

    fun handleDiskFull(currentPercent: Int) {
        val target = config.self_healing.disk_cleanup_target_percent
        log.warn("Disk at $currentPercent% — cleaning $recordingsDir down to $target%")
        db.log(EventType.DISK_CLEANUP, "Disk cleanup triggered at $currentPercent%", severity = Severity.WARN)

        val allClips = docker.listOldest(recordingsDir)
        var freed = 0L
        var count = 0

        for (clip in allClips) {
            // Recalculate disk usage
            val file = File(recordingsDir)
            // Falls back to 1 when totalSpace is 0 so the division below cannot divide by zero.
            val total = file.totalSpace.takeIf { it > 0 } ?: 1L
            // Used percentage truncated toward zero; e.g. 1000 GB total with 150 GB usable gives
            // 85.
            val percent = ((1.0 - file.usableSpace.toDouble() / total) * 100).toInt()

            // Usage is checked before each deletion, so the loop stops once below target, or runs
            // through every listed file if it never gets there.
            if (percent < target) break

            // Size is read before deleting, and files that fail to delete are skipped without
            // counting toward freed or count.
            val size = clip.length()
            if (!clip.delete()) continue
            freed += size
            count++
        }

        // Integer division, so under 1 MiB freed reports 0MB.
        val freedMB = freed / 1_048_576
        val msg = "🧹 Đã dọn $count file (~${freedMB}MB) khỏi $recordingsDir"
        log.info(msg)
        alertManager.sendAlert(AlertEvent(AlertType.DISK_CLEANUP, msg))
        db.log(EventType.DISK_CLEANUP, msg)
    }
}
