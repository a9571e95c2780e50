/*
 * Reads a YAML file into the typed WatchdogConfig tree. loadConfig first swaps a fixed set of
 * ${VAR} placeholders in the raw text for environment values, then parses the text with SnakeYAML
 * into a plain map. It builds each section through small local lookup helpers. A section that is
 * missing or is not a mapping takes its config class's own defaults, while a key that is missing
 * or has the wrong type takes the default written inline beside it.
 */
package vn.syreno.watchdog.model

import java.io.File
import org.yaml.snakeyaml.Yaml

/**
 * Root of the parsed configuration, with one field per top-level YAML section; every field has a
 * default, so WatchdogConfig() is a complete config with no containers.
 */
data class WatchdogConfig(
    val containers: List<ContainerConfig> = emptyList(),
    val thresholds: ThresholdConfig = ThresholdConfig(),
    val schedule: ScheduleConfig = ScheduleConfig(),
    val update: UpdateConfig = UpdateConfig(),
    val ota: OtaConfig = OtaConfig(),
    val self_healing: SelfHealingConfig = SelfHealingConfig(),
    val telegram: TelegramConfig = TelegramConfig(),
    val log: LogConfig = LogConfig()
)

/**
 * File.readText throws if the path cannot be read, so a missing file propagates as an exception
 * rather than producing defaults.
 */
fun loadConfig(path: String): WatchdogConfig {
    val yaml = Yaml()
    /**
     * Replacement is plain text before parsing, so only these five exact spellings are substituted
     * and any other ${...} stays literal; an unset OTA_MANIFEST_URL becomes "", which the ota
     * section's ifBlank then turns back into the default manifest URL.
     */
    val raw  = File(path).readText()
        // Substitute ${VAR} placeholders with env vars, or defaults when unset
        .replace("\${TELEGRAM_BOT_TOKEN}", System.getenv("TELEGRAM_BOT_TOKEN") ?: "")
        .replace("\${TELEGRAM_CHAT_ID}",   System.getenv("TELEGRAM_CHAT_ID") ?: "")
        .replace("\${WRAPPER_IMAGE}",      System.getenv("WRAPPER_IMAGE") ?: "nvr-wrapper:latest")
        .replace("\${WRAPPER_TAG}",        System.getenv("WRAPPER_TAG") ?: "latest")
        .replace("\${OTA_MANIFEST_URL}",   System.getenv("OTA_MANIFEST_URL") ?: "")

    /**
     * SnakeYAML returns null for an empty document, so an empty file yields an empty map and every
     * section falls back to its defaults.
     */
    @Suppress("UNCHECKED_CAST")
    val map = yaml.load<Map<String, Any>>(raw) ?: emptyMap()

    /**
     * The safe cast returns null both for an absent section and for a non-mapping value, and that
     * null selects the class default through ?:.
     */
    fun map(key: String) = map[key] as? Map<String, Any?>
    /**
     * A missing key, an explicit null or a non-string value all give d, so an unquoted empty value
     * such as bot_token: gives "".
     */
    fun str(m: Map<String, Any?>?, k: String, d: String = "") = m?.get(k) as? String ?: d
    /**
     * Only YAML integers that SnakeYAML reads as Int pass; for example ram_percent: 80.5 arrives
     * as a Double and gives the default 90.
     */
    fun int(m: Map<String, Any?>?, k: String, d: Int = 0) = m?.get(k) as? Int ?: d
    /**
     * Only true YAML booleans count, so a quoted "true" string falls back to d.
     */
    fun bool(m: Map<String, Any?>?, k: String, d: Boolean = false) = m?.get(k) as? Boolean ?: d

    /**
     * A container entry that lacks a key gets "" for strings or false for managed, and a missing
     * or non-list containers section gives no containers.
     */
    @Suppress("UNCHECKED_CAST")
    fun list(key: String) = map[key] as? List<Map<String, Any?>> ?: emptyList()

    // A missing section falls back to the config class's own defaults
    return WatchdogConfig(
        containers = list("containers").map { c ->
            ContainerConfig(
                name              = str(c, "name"),
                image             = str(c, "image"),
                health_endpoint   = str(c, "health_endpoint"),
                managed           = bool(c, "managed")
            )
        },

        thresholds = map("thresholds")?.let { t ->
            ThresholdConfig(
                cpu_percent          = int(t, "cpu_percent",          95),
                ram_percent          = int(t, "ram_percent",          90),
                disk_percent         = int(t, "disk_percent",         95),
                temp_celsius         = int(t, "temp_celsius",         85),
                consecutive_failures = int(t, "consecutive_failures", 2)
            )
        } ?: ThresholdConfig(),

        schedule = map("schedule")?.let { s ->
            ScheduleConfig(
                report_hour   = int(s, "report_hour", 9),
                report_minute = int(s, "report_minute", 0),
                timezone     = str(s, "timezone", "Asia/Ho_Chi_Minh")
            )
        } ?: ScheduleConfig(),

        update = map("update")?.let { u ->
            UpdateConfig(
                check_interval_minutes = int(u, "check_interval_minutes", 60).toLong(),
                enable_rollback       = bool(u, "enable_rollback", true),
                max_rollback_attempts  = int(u, "max_rollback_attempts", 2),
                health_wait_seconds    = int(u, "health_wait_seconds", 120).toLong(),
                ota_hour              = int(u, "ota_hour", -1)
            )
        } ?: UpdateConfig(),

        ota = map("ota")?.let { o ->
            OtaConfig(
                enabled            = bool(o, "enabled", false),
                base_url            = str(o, "base_url", "https://downloads.vendor.example/download"),
                manifest_url        = str(o, "manifest_url", "https://downloads.vendor.example/download/VMS/OTA/manifest.json")
                    .ifBlank { "https://downloads.vendor.example/download/VMS/OTA/manifest.json" },
                hour          = int(o, "hour", 2),
                jitter_minutes = int(o, "jitter_minutes", 40),
                auto_apply          = bool(o, "auto_apply", true),
                max_download_mbps    = int(o, "max_download_mbps", 20),
                download_retries    = int(o, "download_retries", 5),
                allow_registry_pull  = bool(o, "allow_registry_pull", true),
                poll_seconds = int(o, "poll_seconds", 20).toLong()
            )
        } ?: OtaConfig(),

        self_healing = map("self_healing")?.let { sh ->
            SelfHealingConfig(
                max_restarts_per_hour = int(sh, "max_restarts_per_hour", 3),
                disk_cleanup_trigger_percent = int(sh, "disk_cleanup_trigger_percent", 88),
                disk_cleanup_target_percent = int(sh, "disk_cleanup_target_percent", 83)
            )
        } ?: SelfHealingConfig(),

        telegram = map("telegram")?.let { t ->
            TelegramConfig(
                bot_token = str(t, "bot_token"),
                chat_id   = str(t, "chat_id")
            )
        } ?: TelegramConfig(),

        log = map("log")?.let { l ->
            LogConfig(
                level    = str(l, "level", "INFO"),
                keep_days = int(l, "keep_days", 90)
            )
        } ?: LogConfig()
    )
}
