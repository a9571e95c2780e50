/*
 * Samples CPU, memory, temperature, network and disk counters from the Linux proc and sys
 * filesystems on a fixed period. Each cycle writes one summary log line, plus an error line for
 * each of CPU, RAM or temperature above its limit. start launches a loop on a background scope
 * that calls each reader in turn. The CPU, network and disk readers keep the previous raw counters
 * in object fields and return the change since the last call, so they must be called once per
 * cycle from a single loop. stop cancels the scope.
 */
package vn.syreno.nvr.services

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.AppLogger.Module

/**
 * HealthMonitorService — reads Linux /proc every POLL_MS and logs via AppLogger.
 *
 * Sources:
 *   CPU  → /proc/stat  (diff two snapshots)
 *   RAM  → /proc/meminfo  (MemTotal − MemAvailable)
 *   Temp → /sys/class/thermal/thermal_zone*\/temp  (millidegrees, takes max)
 *   Net  → /proc/net/dev  (diff bytes RX / TX for eth/enp/ens/wlan interfaces)
 *   Disk → /proc/diskstats (KB read / write for main block devices)
 *
 * Alert thresholds:
 *   CPU  > 90%   → error log
 *   RAM  > 90%   → error log
 *   Temp > 70 °C → error log
 */
object HealthMonitorService {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Once stop cancels the scope
     * it stays cancelled, so a later start launches a coroutine that is cancelled at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private const val CPU_THRESHOLD  = 90.0   // %
    private const val RAM_THRESHOLD  = 90.0   // %
    private const val TEMP_THRESHOLD = 70.0   // °C
    private const val POLL_MS        = 5_000L

    // Previous snapshots for delta calculations
    private var prevIdle:    Long = 0;  private var prevTotal: Long = 0
    /**
     * These snapshots start at zero, so the first cycle reports totals since boot rather than a
     * five-second delta. Calling start twice would run two loops that overwrite each other's
     * snapshots.
     */
    private var prevNetRx:   Long = 0;  private var prevNetTx: Long = 0
    private var prevDiskR:   Long = 0;  private var prevDiskW: Long = 0

    fun start() {
        scope.launch {
            AppLogger.info(
                Module.HEALTH, "MONITOR", "START",
                "poll=${POLL_MS}ms cpu>${CPU_THRESHOLD}% ram>${RAM_THRESHOLD}% temp>${TEMP_THRESHOLD}°C"
            )
            while (isActive) {
                // Any read or parse exception ends only this cycle with a warning; the delay still
                // runs, so the loop keeps polling.
                try {
                    val cpu    = readCpuPercent()
                    val (ramUsedMb, ramTotalMb) = readRamMb()
                    // Guards against division by zero when MemTotal was not found.
                    val ramPct = if (ramTotalMb > 0) ramUsedMb * 100.0 / ramTotalMb else 0.0
                    val tempC  = readTempC()
                    val (netKbRx, netKbTx) = readNetKb()
                    val (diskKbR, diskKbW) = readDiskKb()

                    // Always write a summary line
                    val tempStr = if (tempC != null) "  TEMP=${fmt1(tempC)}°C" else ""
                    AppLogger.info(
                        Module.HEALTH, "MONITOR", "STATS",
                        "CPU=${fmt1(cpu)}%  RAM=${fmt1(ramPct)}% (${ramUsedMb}/${ramTotalMb}MB)" +
                        "$tempStr" +
                        "  NET=↓${netKbRx}KB ↑${netKbTx}KB" +
                        "  DISK=R${diskKbR}KB W${diskKbW}KB"
                    )

                    // Alert-level lines when thresholds are exceeded
                    if (cpu > CPU_THRESHOLD) {
                        AppLogger.error(
                            Module.HEALTH, "MONITOR", "THRESHOLD_EXCEEDED",
                            "CPU=${fmt1(cpu)}% > ${CPU_THRESHOLD}%"
                        )
                    }
                    if (ramPct > RAM_THRESHOLD) {
                        AppLogger.error(
                            Module.HEALTH, "MONITOR", "THRESHOLD_EXCEEDED",
                            "RAM=${fmt1(ramPct)}% (${ramUsedMb}/${ramTotalMb}MB) > ${RAM_THRESHOLD}%"
                        )
                    }
                    if (tempC != null && tempC > TEMP_THRESHOLD) {
                        AppLogger.error(
                            Module.HEALTH, "MONITOR", "THRESHOLD_EXCEEDED",
                            "TEMP=${fmt1(tempC)}°C > ${TEMP_THRESHOLD}°C"
                        )
                    }
                } catch (e: Exception) {
                    AppLogger.warn(Module.HEALTH, "MONITOR", "READ_ERROR", e.message ?: "unknown")
                }
                // The delay is the suspension point where cancellation from stop ends the loop
                // between cycles.
                delay(POLL_MS)
            }
        }
    }

    fun stop() = scope.cancel()

    // ── /proc/stat ────────────────────────────────────────────────────────────
    internal fun readCpuPercent(): Double {
        val line = File("/proc/stat").readLines()
            .firstOrNull { it.startsWith("cpu ") } ?: return 0.0
        // Fields after the "cpu" label are cumulative jiffies: user, nice, system, idle, iowait
        // and so on. Fields that fail to parse count as zero.
        val v = line.trim().split("\\s+".toRegex()).drop(1).map { it.toLongOrNull() ?: 0L }
        if (v.size < 4) return 0.0
        val idle  = v[3] + (v.getOrElse(4) { 0L })   // idle + iowait
        val total = v.sum()
        val dI = idle - prevIdle; val dT = total - prevTotal
        prevIdle = idle; prevTotal = total
        // Gives the busy share of the elapsed jiffies. For example, previous idle 800 and total
        // 1000 with current idle 880 and total 1200 give dI 80, dT 200 and 60 percent.
        return if (dT == 0L) 0.0 else (1.0 - dI.toDouble() / dT) * 100.0
    }

    // ── /proc/meminfo ─────────────────────────────────────────────────────────
    internal fun readRamMb(): Pair<Long, Long> {
        var total = 0L; var avail = 0L
        File("/proc/meminfo").forEachLine { line ->
            when {
                // Values are in kB and the label holds no digits, so keeping only the digits
                // yields the number; 8,000,000 kB becomes 7812 MB. If MemAvailable is missing,
                // used equals total.
                line.startsWith("MemTotal:")     -> total = line.filter { it.isDigit() }.toLongOrNull() ?: 0
                line.startsWith("MemAvailable:") -> avail = line.filter { it.isDigit() }.toLongOrNull() ?: 0
            }
        }
        val totalMb = total / 1024
        val usedMb  = (total - avail) / 1024
        return usedMb to totalMb
    }

    // ── /sys/class/thermal/* ──────────────────────────────────────────────────
    internal fun readTempC(): Double? {
        val thermalDir = File("/sys/class/thermal")
        if (!thermalDir.exists()) return null
        return thermalDir.listFiles { f -> f.name.startsWith("thermal_zone") }
            ?.mapNotNull { zone ->
                val f = File(zone, "temp")
                // Zone files hold millidegrees, so 45500 becomes 45.5. The result is the hottest
                // zone, or null when no zone is readable.
                if (f.exists()) f.readText().trim().toLongOrNull()?.let { it / 1000.0 } else null
            }
            ?.maxOrNull()
    }

    // ── /proc/net/dev ─────────────────────────────────────────────────────────
    internal fun readNetKb(): Pair<Long, Long> {
        var rx = 0L; var tx = 0L
        File("/proc/net/dev").forEachLine { line ->
            val trimmed = line.trim()
            // Only names starting with eth, enp, ens or wlan are summed, so interfaces such as lo
            // are skipped.
            if (trimmed.startsWith("eth") || trimmed.startsWith("enp") ||
                trimmed.startsWith("ens") || trimmed.startsWith("wlan")
            ) {
                val p = trimmed.split("\\s+".toRegex())
                // After splitting on whitespace, index 1 is received bytes and index 9 is
                // transmitted bytes. This holds when a space follows the interface colon.
                rx += p.getOrNull(1)?.toLongOrNull() ?: 0
                tx += p.getOrNull(9)?.toLongOrNull() ?: 0
            }
        }
        // Clamping at zero turns a negative delta, such as after a counter reset or a removed
        // interface, into zero.
        val dRx = maxOf(0L, (rx - prevNetRx) / 1024)
        val dTx = maxOf(0L, (tx - prevNetTx) / 1024)
        prevNetRx = rx; prevNetTx = tx
        return dRx to dTx
    }

    // ── /proc/diskstats ───────────────────────────────────────────────────────
    internal fun readDiskKb(): Pair<Long, Long> {
        var r = 0L; var w = 0L
        File("/proc/diskstats").forEachLine { line ->
            val p    = line.trim().split("\\s+".toRegex())
            val name = p.getOrNull(2) ?: ""
            // matches requires the whole name to match, so whole disks like sda or nvme0n1 count
            // but partitions like sda1 do not. This keeps partition traffic from being added on
            // top of its disk.
            if (name.matches(Regex("sd[a-z]|nvme\\d+n\\d+|vd[a-z]"))) {
                // Index 5 is sectors read and index 9 is sectors written, each taken as 512 bytes;
                // 2048 sectors make 1,048,576 bytes, or 1024 KB.
                r += (p.getOrNull(5)?.toLongOrNull() ?: 0) * 512
                w += (p.getOrNull(9)?.toLongOrNull() ?: 0) * 512
            }
        }
        val dRKb = maxOf(0L, (r - prevDiskR) / 1024)
        val dWKb = maxOf(0L, (w - prevDiskW) / 1024)
        prevDiskR = r; prevDiskW = w
        return dRKb to dWKb
    }

    // Format one decimal place without locale dependency
    internal fun fmt1(v: Double): String {
        // Rounds to tenths in integer math, so 12.34 gives 123 and prints "12.3".
        val x = Math.round(v * 10)
        return "${x / 10}.${x % 10}"
    }
}
