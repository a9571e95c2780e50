/*
 * Sends a daily Telegram status report at the configured hour and minute, plus update and
 * power-restored notices on request. run() checks the clock in the configured timezone every 30
 * seconds and sets lastReportDate only after sendDailyReport returns without throwing, so a thrown
 * failure can retry on a later tick while the minute still matches. sendDailyReport reads metrics
 * through a private SystemHealthMonitor, summarizes the last 24 hours of EventLogger events,
 * queries container states, writes a JSON snapshot to disk and sends an HTML message. The other
 * two reports go through alertManager.sendAlert as typed AlertEvents.
 */
package vn.syreno.watchdog.modules

import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.WatchdogConfig

/**
 * Gửi báo cáo qua Telegram:
 *  - Báo cáo hằng ngày vào giờ report_hour:report_minute trong cấu hình (CPU, RAM, Disk, uptime 24h, sự cố, container)
 *  - Báo cáo kết quả cập nhật
 *  - Báo cáo khi nguồn điện khôi phục và hệ thống khởi động lại
 */
class ReportScheduler(
    private val config: WatchdogConfig,
    private val alertManager: AlertManager,
    private val db: EventLogger
) {
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * In this class the monitor is used only for its read methods and recordingsDir; it gets its
     * own one-slot Channel and SelfHealingEngine.
     */
    private val healthMonitor = SystemHealthMonitor(config, kotlinx.coroutines.channels.Channel(1), db,
        SelfHealingEngine(config, alertManager, db)
    )

    /**
     * Held only in memory and null until the first successful report, so it limits the daily
     * report to one per date only while this instance runs.
     */
    private var lastReportDate: java.time.LocalDate? = null

    suspend fun run() {
        while (true) {
            try {
                // A blank timezone falls back to Asia/Ho_Chi_Minh; an invalid zone id throws, the
                // outer catch logs it, and that tick sends nothing.
                val tz = ZoneId.of(config.schedule.timezone.ifBlank { "Asia/Ho_Chi_Minh" })
                val now = ZonedDateTime.now(tz)
                val today = now.toLocalDate()

                if (now.hour == config.schedule.report_hour &&
                    now.minute == config.schedule.report_minute &&
                    today != lastReportDate) {
                    try {
                        sendDailyReport()
                        lastReportDate = today
                    } catch (e: Exception) {
                        log.error("Failed to send daily report: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                log.error("ReportScheduler loop error: ${e.message}")
            }
            delay(30_000L) // Check every 30s
        }
    }

    fun sendDailyReport() {
        log.info("Generating daily report...")
        db.pruneOldLogs()

        // ── System metrics ────────────────────────────────────────────────────
        val cpu = try { healthMonitor.readCpuPercent() } catch (_: Exception) { 0 }
        // This read and the CPU and disk reads fall back to 0 on any exception, so a 0% can mean a
        // failed read; temperature falls back to null, which drops its line from the message.
        val ram = try { healthMonitor.readRamPercent() } catch (_: Exception) { 0 }
        val disk = try { healthMonitor.readDiskPercent(healthMonitor.recordingsDir) } catch (_: Exception) { 0 }
        val temp = try { healthMonitor.readCpuTemp() } catch (_: Exception) { null }

        // ── Events 24h ────────────────────────────────────────────────────────
        val events24h = db.getEvents(24)
        val downtimeSec = db.getDowntimeSeconds(24)
        // With 3600 s of downtime: (86400 - 3600) / 86400 * 100 = 95.83%; coerceIn keeps the value
        // within 0..100 if downtime exceeds a day.
        val uptimePct = ((86400.0 - downtimeSec) / 86400.0 * 100).coerceIn(0.0, 100.0)
        val incidents = events24h.count { it.type == EventType.NVR_DOWN }
        // Counts NVR and container restarts together.
        val restarts = events24h.count { it.type == EventType.NVR_RESTARTED || it.type == EventType.CONTAINER_RESTARTED }
        // Only NVR_DOWN events within the 24-hour window that are still unresolved mark the system
        // as currently down.
        val isCurrentlyDown = events24h.any { it.type == EventType.NVR_DOWN && !it.resolved }

        // ── Container states ──────────────────────────────────────────────────
        val containerStates = try {
            // An exception for any container replaces the whole list with the single warning line.
            val docker = DockerApi()
            config.containers.map { it.name }.joinToString("\n") { name ->
                val state = docker.getContainerState(name)
                // Only the states "running" and "healthy" get the green mark.
                val emoji = if (state == "running" || state == "healthy") "✅" else "🔴"
                "  $emoji $name: <b>$state</b>"
            }
        } catch (_: Exception) { "  ⚠️ Không thể lấy trạng thái container" }

        // ── Build message ─────────────────────────────────────────────────────
        val tz = ZoneId.of(config.schedule.timezone.ifBlank { "Asia/Ho_Chi_Minh" })
        val dateStr = ZonedDateTime.now(tz).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

        val msg = buildString {
            append("📊 <b>BÁO CÁO NHẬT KÝ HỆ THỐNG NVR</b>\n")
            append("🗓 <b>Thời gian:</b> $dateStr\n\n")
            append("━━━━━━━━━━━━━━━━━━━━━━\n")
            append("⚙️ <b>Thông số phần cứng:</b>\n")
            append("  🖥️ CPU: <b>$cpu%</b>\n")
            append("  💾 RAM: <b>$ram%</b>\n")
            append("  💿 Disk: <b>$disk%</b>\n")
            if (temp != null) append("  🌡️ Nhiệt độ: <b>$temp°C</b>\n")
            append("\n")
            append("📈 <b>Tình trạng 24h qua:</b>\n")
            append("  ✅ Uptime: <b>${"%.2f".format(uptimePct)}%</b>\n")
            append("  ⏱️ Thời gian chết: <b>${downtimeSec / 60} phút</b>\n")
            append("  🚨 Sự cố: <b>$incidents lần</b>\n")
            append("  🔄 Restart: <b>$restarts lần</b>\n")
            append("\n")
            append("📦 <b>Trạng thái Vùng chứa (Containers):</b>\n")
            append(containerStates)
            append("\n\n")
            append("📍 Hiện tại: <b>${if (isCurrentlyDown) "⛔ Đang có sự cố" else "✅ Hoạt động ổn định"}</b>")
        }

        // Save JSON metrics
        val reportDir = File(System.getenv("DATA_DIR") ?: "/data", "reports")
        reportDir.mkdirs()
        // The file name uses the local date, so a second report on the same day overwrites the
        // first.
        val dateFile = java.io.File("$reportDir/report_${ZonedDateTime.now(tz).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))}.json")
        // The JSON is assembled by string template, and "generated" holds the display-format
        // timestamp.
        dateFile.writeText("""{"cpu":$cpu,"ram":$ram,"disk":$disk,"uptime_pct":$uptimePct,"incidents":$incidents,"downtime_seconds":$downtimeSec,"generated":"$dateStr"}""")

        // A false result from sendTelegram throws nothing, so run() still marks the day as
        // reported.
        if (alertManager.sendTelegram(msg)) db.log(EventType.ALERT_SENT, "Daily report sent")
    }

    fun sendUpdateReport(newVersion: String, success: Boolean, reason: String? = null) {
        val msg = if (success) {
            "🆕 <b>Cập nhật thành công!</b>\n📦 Version mới: <code>$newVersion</code>"
        } else {
            "❌ <b>Cập nhật thất bại</b>\n📦 Version: <code>$newVersion</code>\n⚠️ Lý do: ${(reason ?: "unknown").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}"
        }
        alertManager.sendAlert(AlertEvent(if (success) AlertType.UPDATE_SUCCESS else AlertType.UPDATE_FAILED, msg))
    }

    fun sendPowerRestoredReport() {
        val msg = "⚡ <b>Nguồn điện đã khôi phục</b>\n🔄 Hệ thống NVR đã khởi động lại thành công"
        alertManager.sendAlert(AlertEvent(AlertType.SYSTEM_RECOVERED, msg))
    }
}
