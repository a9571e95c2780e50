package vn.syreno.watchdog.modules

import java.io.File
import java.net.URI
import kotlinx.coroutines.channels.Channel
import stubs.TelegramBotApi
import vn.syreno.watchdog.model.SelfHealingConfig
import vn.syreno.watchdog.model.TelegramConfig
import vn.syreno.watchdog.model.ThresholdConfig
import vn.syreno.watchdog.model.WatchdogConfig

/** The Telegram stand-in on the port of TELEGRAM_API_URL (set by the pom for the tests). */
fun startTelegram() = TelegramBotApi(URI(System.getenv("TELEGRAM_API_URL")).port)

/** The texts the stand-in received, without the hostname footer AlertManager appends. */
fun TelegramBotApi.texts() = messages.map { it.text.substringBeforeLast("\n\n📍") }

val telegramConfig = TelegramConfig(bot_token = "12345:test-token", chat_id = "42")

/** Thresholds and cleanup trigger no reading can pass, for tests about something else. */
val calm = WatchdogConfig(
    thresholds = ThresholdConfig(cpu_percent = 100, ram_percent = 100, disk_percent = 100, temp_celsius = 1000),
    self_healing = SelfHealingConfig(disk_cleanup_trigger_percent = 101),
    telegram = telegramConfig,
)

/** Seeds the docker stand-in's state ($DOCKER_STUB_STATE, set by the pom) and clears its call log. */
fun dockerState(json: String) {
    val state = File(System.getenv("DOCKER_STUB_STATE"))
    state.parentFile.mkdirs()
    state.writeText(json)
    File("$state.log").delete()
}

/**
 * No log file yet means no docker call was made: an empty list.
 */
fun dockerCalls(): List<String> = File(System.getenv("DOCKER_STUB_STATE") + ".log").takeIf { it.exists() }?.readLines().orEmpty()

/** The watchdog's health modules joined as WatchdogMain joins them, on a throwaway event log. */
class Watchdog(config: WatchdogConfig, dir: File) {
    val db = EventLogger(File(dir, "watchdog.db").path, config.log.keep_days)
    // BUFFERED (64 by default) lets the monitor queue alerts without suspending before drainAlerts
    // runs.
    val channel = Channel<AlertEvent>(Channel.BUFFERED)
    val alerts = AlertManager(config, db)
    val health = SystemHealthMonitor(config, channel, db, SelfHealingEngine(config, alerts, db))

    /** Hands what the monitor queued to the alert manager, as main's processAlerts coroutine does. */
    suspend fun drainAlerts() {
        // Closing first lets processAlerts return once the queued alerts are handled instead of
        // waiting for more. The channel cannot be used again afterwards.
        channel.close()
        alerts.processAlerts(channel)
    }

    // Only events from the last hour.
    fun events(type: EventType) = db.getEvents(1).filter { it.type == type }
}
