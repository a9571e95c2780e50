/*
 * Reads alert events from a coroutine channel one at a time, throttles them, and posts the
 * survivors as HTML messages to a Telegram chat, then records each delivered alert in the event
 * log. sendAlert keeps state across calls: the time each alert type was last delivered, and a
 * counter for the current clock hour. Only a send that Telegram answers with HTTP 200 updates that
 * state and the log, so a failed send does not start a cooldown. sendTelegram builds the text and
 * JSON payload by hand and returns whether delivery succeeded.
 */
package vn.syreno.watchdog.modules

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.channels.Channel
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.WatchdogConfig

/**
 * Alert Manager
 * Consumes the alert channel, applies cooldown + rate-limit, sends Telegram HTML messages.
 */
class AlertManager(
    private val config: WatchdogConfig,
    private val db: EventLogger
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Holds the last delivery time per alert type; a missing type counts as 0, so the first alert
     * of any type clears the cooldown.
     */
    private val cooldowns = mutableMapOf<AlertType, Long>()
    /**
     * 15 × 60 × 1000 = 900_000 ms.
     */
    private val COOLDOWN_MS = 15 * 60 * 1000L
    private var alertsThisHour = 0
    private var hourBucket = 0L
    /**
     * A blank or unset variable falls back to the default API host.
     */
    private val telegramApiUrl = System.getenv("TELEGRAM_API_URL")?.takeIf { it.isNotBlank() } ?: "https://api.telegram.org"

    /** Entry point – collect AlertEvent objects from the channel */
    suspend fun processAlerts(channel: Channel<AlertEvent>) {
        // Runs until the channel is closed and drained; the catch keeps one failing event from
        // ending the loop.
        for (event in channel) {
            try {
                sendAlert(event)
            } catch (e: Exception) {
                log.error("AlertManager error: ${e.message}")
            }
        }
    }

    /** Apply cooldown and rate-limit then send */
    fun sendAlert(event: AlertEvent) {
        val now = Instant.now().toEpochMilli()
        // Whole hours since the epoch, e.g. 7_250_000 ms gives hour 2; the counter resets whenever
        // this value changes.
        val currentHour = now / 3_600_000

        // Reset hourly counter
        if (currentHour != hourBucket) {
            hourBucket = currentHour
            alertsThisHour = 0
        }

        // The cap is checked before the cooldown, so an alert dropped here leaves its type's
        // timestamp untouched.
        if (alertsThisHour >= 20) {
            log.warn("Rate limit reached (20/hr). Dropping alert: ${event.type}")
            return
        }

        val lastSent = cooldowns[event.type] ?: 0L
        // Example: last sent at 1_000_000, now 1_500_000 gives 500_000 < 900_000, so the alert is
        // skipped.
        if (now - lastSent < COOLDOWN_MS) {
            log.debug("Cooldown active for ${event.type}, skipping")
            return
        }

        // The timestamp and counter advance only after a confirmed send.
        if (!sendTelegram(event.message, event.details)) return
        cooldowns[event.type] = now
        alertsThisHour++

        db.log(
            EventType.ALERT_SENT,
            "Alert sent: ${event.type}",
            event.message
        )
    }

    /** POST an HTML-formatted message to the Telegram Bot API; true when Telegram accepted it */
    fun sendTelegram(message: String, details: String? = null): Boolean {
        val botToken = config.telegram.bot_token
        val chatId = config.telegram.chat_id

        if (botToken.isBlank() || chatId.isBlank()) {
            log.warn("Telegram not configured, skipping alert")
            return false
        }

        val hostname = System.getenv("HOSTNAME") ?: "nvr-edge"
        val body = buildString {
            append(message)
            if (details != null) append("\n\n<i>$details</i>")
            append("\n\n📍 <code>$hostname</code>")
        }

        return try {
            val url = URL("$telegramApiUrl/bot$botToken/sendMessage")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("Content-Type", "application/json")

            // The details and hostname are wrapped in HTML tags because parse_mode is HTML.
            val payload = """{"chat_id":"$chatId","text":${jsonEscape(body)},"parse_mode":"HTML"}"""
            OutputStreamWriter(conn.outputStream).use { it.write(payload) }

            // Reading the status code waits for Telegram's reply; any status other than 200 is
            // reported as failure.
            val responseCode = conn.responseCode
            conn.disconnect()
            if (responseCode != 200) {
                log.warn("Telegram responded $responseCode for alert")
            } else {
                log.info("Telegram alert sent: $message")
            }
            responseCode == 200
        } catch (e: Exception) {
            log.error("Failed to send Telegram: ${e.message}")
            false
        }
    }

    private fun jsonEscape(text: String): String {
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled.
        val escaped = text
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        return "\"$escaped\""
    }
}
