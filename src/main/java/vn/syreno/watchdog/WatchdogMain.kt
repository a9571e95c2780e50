/*
 * Wires the watchdog modules around one SQLite event log and runs them concurrently. Every module
 * receives the same config. SystemHealthMonitor sends alerts through a buffered AlertEvent channel
 * that AlertManager drains. The self-healing, network, update, report and OTA modules are handed
 * AlertManager directly.
 */
package vn.syreno.watchdog

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.WatchdogConfig
import vn.syreno.watchdog.model.loadConfig
import vn.syreno.watchdog.modules.AlertEvent
import vn.syreno.watchdog.modules.AlertManager
import vn.syreno.watchdog.modules.EventLogger
import vn.syreno.watchdog.modules.NetworkMonitor
import vn.syreno.watchdog.modules.ReportScheduler
import vn.syreno.watchdog.modules.SelfHealingEngine
import vn.syreno.watchdog.modules.SystemHealthMonitor
import vn.syreno.watchdog.modules.UpdateManager
import vn.syreno.watchdog.ota.OtaOrchestrator

/** Khởi động watchdog: đọc watchdog.yml (args[0]) rồi chạy mọi vòng lặp giám sát, mỗi vòng một coroutine IO. */
fun main(args: Array<String>) {
    val log = LoggerFactory.getLogger("Watchdog")
    val path = args.getOrNull(0) ?: "config/watchdog.yml"
    // A missing config file falls back to WatchdogConfig defaults instead of failing startup.
    val config = if (File(path).isFile) loadConfig(path) else WatchdogConfig().also {
        log.warn("Config $path not found — using defaults")
    }
    (LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as? Logger)?.level = Level.toLevel(config.log.level, Level.INFO)

    // DATA_DIR picks the database directory, defaulting to /data; retention comes from
    // log.keep_days.
    val db = EventLogger("${System.getenv("DATA_DIR") ?: "/data"}/watchdog.db", config.log.keep_days)
    // The buffered channel decouples health checks from alert delivery; its consumer is the first
    // coroutine launched below.
    val channel = Channel<AlertEvent>(Channel.BUFFERED)
    val alertManager = AlertManager(config, db)
    // Built before the health monitor, which takes it as a dependency.
    val selfHealing = SelfHealingEngine(config, alertManager, db)
    val health = SystemHealthMonitor(config, channel, db, selfHealing)
    val network = NetworkMonitor(config, alertManager, db)
    val updates = UpdateManager(config, alertManager, db)
    val reports = ReportScheduler(config, alertManager, db)
    val ota = OtaOrchestrator(config, alertManager, db)

    log.info("Watchdog started | config=$path | containers=${config.containers.map { it.name }}")
    // Sent once per process start, before any loop begins.
    reports.sendPowerRestoredReport()

    // runBlocking keeps main alive until every launched loop returns; each loop runs on the IO
    // dispatcher so blocking work does not stall the others.
    runBlocking {
        launch(Dispatchers.IO) { alertManager.processAlerts(channel) }
        launch(Dispatchers.IO) { health.run() }
        launch(Dispatchers.IO) { network.run() }
        launch(Dispatchers.IO) { updates.run() }
        launch(Dispatchers.IO) { reports.run() }
        launch(Dispatchers.IO) { ota.run() }
    }
}
