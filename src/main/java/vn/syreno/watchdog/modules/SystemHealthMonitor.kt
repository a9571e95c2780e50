/*
 * Samples CPU, RAM, disk and CPU temperature from Linux kernel files and the filesystem, and reads
 * each configured container's state through DockerApi. Sustained problems become database log
 * entries, alerts and self-healing calls. run repeats runChecks every 30 seconds. Each metric goes
 * through checkThreshold, which keeps a per-key counter in thresholdViolations and fires only
 * after the configured number of consecutive rounds over the limit. Containers use the same scheme
 * with consecutiveFailures. Neither map is synchronized.
 */
package vn.syreno.watchdog.modules

import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.WatchdogConfig

/**
 * Module: Giám sát CPU, RAM, Disk, CPU temperature, và trạng thái containers.
 * Đọc trực tiếp từ /proc và /sys/class/thermal — không cần subprocess.
 *
 * Mỗi 30 giây thực hiện 1 round check:
 *   - CPU usage
 *   - RAM usage
 *   - Disk space (RECORDINGS_DIR, mặc định /recordings)
 *   - CPU temperature (nếu có thermal zones)
 *   - Container health (qua Docker API)
 */
class SystemHealthMonitor(
    private val config: WatchdogConfig,
    private val alertChannel: Channel<AlertEvent>,
    private val db: EventLogger,
    private val selfHealing: SelfHealingEngine,
) {
    private val log = LoggerFactory.getLogger(javaClass)
    private val docker = DockerApi()
    /**
     * A getter, so the path is read from selfHealing again on every access rather than fixed at
     * construction.
     */
    val recordingsDir get() = selfHealing.recordingsDir

    // Consecutive failure tracking: container_name -> count
    private val consecutiveFailures = mutableMapOf<String, Int>()
    /**
     * Keys are the literals passed to checkThreshold: "cpu", "ram", "disk" and "temp".
     */
    private val thresholdViolations = mutableMapOf<String, Int>()

    suspend fun run() {
        while (true) {
            try {
                runChecks()
            } catch (e: Exception) {
                log.error("SystemHealthMonitor error: ${e.message}")
            }
            // The delay starts only after a round finishes, and readCpuPercent alone blocks for
            // 500 ms. A full cycle therefore takes more than 30 seconds.
            delay(30_000)
        }
    }

    internal suspend fun runChecks() {
        val cpuPct = readCpuPercent()
        val ramPct = readRamPercent()
        val diskPct = readDiskPercent(recordingsDir)
        val tempC = readCpuTemp()

        log.info("Health | CPU: ${cpuPct}% | RAM: ${ramPct}% | Disk: ${diskPct}% | Temp: ${tempC ?: "N/A"}°C")

        // ── Threshold checks ────────────────────────────────────
        checkThreshold("cpu", cpuPct, config.thresholds.cpu_percent) {
            AlertEvent(AlertType.CPU_HIGH, "🌡️ CPU cao: $cpuPct% (ngưỡng ${config.thresholds.cpu_percent}%)")
        }
        checkThreshold("ram", ramPct, config.thresholds.ram_percent) {
            AlertEvent(AlertType.RAM_HIGH, "💾 RAM cao: $ramPct% (ngưỡng ${config.thresholds.ram_percent}%)")
        }
        checkThreshold("disk", diskPct, config.thresholds.disk_percent) {
            AlertEvent(AlertType.DISK_HIGH, "💿 Disk cao: $diskPct% (ngưỡng ${config.thresholds.disk_percent}%)")
        }

        // Disk self-healing
        if (diskPct >= config.self_healing.disk_cleanup_trigger_percent) {
            // This runs on every round at or above the trigger, with no debounce. It uses >=,
            // while the disk alert uses a strict >.
            selfHealing.handleDiskFull(diskPct)
        }

        // With no temperature reading the "temp" counter is left untouched, not reset.
        tempC?.let { temp ->
            checkThreshold("temp", temp, config.thresholds.temp_celsius) {
                AlertEvent(AlertType.TEMP_HIGH, "🔥 Nhiệt độ cao: ${tempC}°C (ngưỡng ${config.thresholds.temp_celsius}°C)")
            }
        }

        // ── Container checks ────────────────────────────────────
        for (container in config.containers) {
            checkContainer(container.name)
        }
    }

    /**
     * Kiểm tra threshold với consecutive_failures debounce —
     * tránh spam alert khi số nhảy lên xuống quanh ngưỡng.
     */
    private suspend fun checkThreshold(
        key: String,
        value: Int,
        threshold: Int,
        alertFactory: () -> AlertEvent,
    ) {
        // Strict comparison: with threshold 90, a value of 90 resets the counter.
        if (value > threshold) {
            val count = (thresholdViolations[key] ?: 0) + 1
            thresholdViolations[key] = count
            // With consecutive_failures = 3, rounds one and two only count. Round three alerts and
            // resets, so a steady violation alerts every third round.
            if (count >= config.thresholds.consecutive_failures) {
                thresholdViolations[key] = 0   // Reset sau khi alert
                val event = alertFactory()
                db.log(
                    type = event.type.toEventType(),
                    message = event.message,
                    severity = Severity.WARN,
                )
                // trySend does not suspend. If the channel rejects the event, it is dropped,
                // although the database entry above is already written.
                alertChannel.trySend(event)
            }
        } else {
            thresholdViolations[key] = 0
        }
    }

    private suspend fun checkContainer(name: String) {
        val state = docker.getContainerState(name)
        val running = state == "running"
        // Any other state string, including a null result, counts as a failure.
        val healthy = state == "healthy"

        if (!running && !healthy) {
            val count = (consecutiveFailures[name] ?: 0) + 1
            consecutiveFailures[name] = count

            if (count >= config.thresholds.consecutive_failures) {
                consecutiveFailures[name] = 0
                log.warn("Container '$name' is down (state=$state) — triggering self-healing")

                // Every container failure is recorded under EventType.NVR_DOWN, whatever the
                // container name.
                db.log(EventType.NVR_DOWN, "Container $name is $state", severity = Severity.ERROR)
                alertChannel.trySend(
                    AlertEvent(
                        AlertType.CONTAINER_DOWN,
                        "🔴 Container <b>$name</b> ngừng hoạt động (state: $state)"
                    )
                )

                // Trigger self-healing
                selfHealing.handleContainerDown(name)
            }
        } else {
            // Container hoạt động bình thường → reset counter
            if ((consecutiveFailures[name] ?: 0) > 0) {
                consecutiveFailures[name] = 0
            }
        }
    }

    // ── System metrics from /proc ────────────────────────────────

    fun readCpuPercent(): Int {
        val stat1 = readCpuStat()
        // Thread.sleep blocks the calling thread even though runChecks is a suspend function.
        Thread.sleep(500)
        val stat2 = readCpuStat()

        if (stat1.isEmpty() || stat2.isEmpty()) return 0

        // fields: user nice system idle iowait irq softirq steal ...
        val idle1 = stat1[3]
        // Index 3 is idle in /proc/stat order. iowait is not added, so it counts as busy time.
        val idle2 = stat2[3]
        val total1 = stat1.sum()
        val total2 = stat2.sum()

        val totalDelta = (total2 - total1).toDouble()
        val idleDelta = (idle2 - idle1).toDouble()

        // Example: total delta 200 and idle delta 150 give (1 - 0.75) * 100 = 25.
        return if (totalDelta > 0) ((1.0 - idleDelta / totalDelta) * 100).toInt() else 0
    }

    fun readRamPercent(): Int {
        val lines = File("/proc/meminfo").readLines()
        val total = readRamValue(lines, "MemTotal:")
        val available = readRamValue(lines, "MemAvailable:")
        // /proc/meminfo values are in kB. Example: MemTotal 8000000 and MemAvailable 2000000 give
        // 75. A missing MemAvailable line reads as 0, giving 100.
        return if (total > 0) ((1.0 - available.toDouble() / total) * 100).toInt() else 0
    }

    fun readDiskPercent(path: String): Int {
        return try {
            val root = File(path)

            val total = root.totalSpace
            val usable = root.usableSpace
            // For a path that does not exist, totalSpace is 0, so the result is 0 rather than an
            // error.
            if (total <= 0) 0 else ((1.0 - usable.toDouble() / total) * 100).toInt()
        } catch (e: Exception) {
            0
        }
    }

    fun readCpuTemp(): Int? {
        return try {
            val thermalDir = File("/sys/class/thermal")
            // Each zone reports millidegrees, which integer division truncates, so 45800 becomes
            // 45. The hottest zone wins. A missing directory or no readable zones yields null.
            thermalDir.listFiles()
                ?.filter { it.name.startsWith("thermal_zone") }
                ?.mapNotNull { zone ->
                    val temp = File(zone, "temp").readText().trim().toLongOrNull() ?: return@mapNotNull null
                    (temp / 1000).toInt()
                }
                ?.maxOrNull()
        } catch (e: Exception) {
            null
        }
    }

    private fun readCpuStat(): List<Long> {
        val cpuLine = File("/proc/stat").readLines()
            .firstOrNull { it.startsWith("cpu ") } ?: return emptyList()
        // drop(1) removes the "cpu" label, and mapNotNull skips any token that is not a number.
        return cpuLine.split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }
    }

    private fun readRamValue(lines: List<String>, key: String): Long {
        // In a line such as "MemTotal:  8000000 kB", the second whitespace-separated token is the
        // number.
        return lines.firstOrNull { it.startsWith(key) }
            ?.split(Regex("\\s+"))?.getOrNull(1)
            ?.toLongOrNull() ?: 0L
    }
}
