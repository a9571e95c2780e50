package vn.syreno.watchdog.model

import java.io.File
import org.yaml.snakeyaml.Yaml

fun loadConfig(path: String): WatchdogConfig {
    val yaml = Yaml()
    val raw  = File(path).readText()
        // Substitute ${VAR} placeholders with env vars, or defaults when unset
        .replace("\${TELEGRAM_BOT_TOKEN}", System.getenv("TELEGRAM_BOT_TOKEN") ?: "")
        .replace("\${TELEGRAM_CHAT_ID}",   System.getenv("TELEGRAM_CHAT_ID") ?: "")
        .replace("\${WRAPPER_IMAGE}",      System.getenv("WRAPPER_IMAGE") ?: "nvr-wrapper:latest")
        .replace("\${WRAPPER_TAG}",        System.getenv("WRAPPER_TAG") ?: "latest")
        .replace("\${OTA_MANIFEST_URL}",   System.getenv("OTA_MANIFEST_URL") ?: "")

    @Suppress("UNCHECKED_CAST")
    val map = yaml.load<Map<String, Any>>(raw)

    fun map(key: String) = map[key] as? Map<String, Any?>
    fun str(m: Map<String, Any?>?, k: String, d: String = "") = m?.get(k) as? String ?: d
    fun int(m: Map<String, Any?>?, k: String, d: Int = 0) = m?.get(k) as? Int ?: d
    fun bool(m: Map<String, Any?>?, k: String, d: Boolean = false) = m?.get(k) as? Boolean ?: d

    @Suppress("UNCHECKED_CAST")
    fun list(key: String) = map[key] as? List<Map<String, Any?>> ?: emptyList()

    // A missing section falls back to the config class's own defaults
    return WatchdogConfig(
        containers = list("containers").map { c ->
            ContainerConfig(
                name              = str(c, "name"),
                image             = str(c, "image"),
                healthEndpoint    = str(c, "health_endpoint"),
                managed           = bool(c, "managed")
            )
        },

        thresholds = map("thresholds")?.let { t ->
            ThresholdConfig(
                cpuPercent          = int(t, "cpu_percent",          95),
                ramPercent          = int(t, "ram_percent",          90),
                diskPercent         = int(t, "disk_percent",         95),
                tempCelsius         = int(t, "temp_celsius",         85),
                consecutiveFailures = int(t, "consecutive_failures", 2)
            )
        } ?: ThresholdConfig(),

        schedule = map("schedule")?.let { s ->
            ScheduleConfig(
                reportHour   = int(s, "report_hour", 9),
                reportMinute = int(s, "report_minute", 0),
                timezone     = str(s, "timezone", "Asia/Ho_Chi_Minh")
            )
        } ?: ScheduleConfig(),

        update = map("update")?.let { u ->
            UpdateConfig(
                checkIntervalMinutes = int(u, "check_interval_minutes", 60).toLong(),
                enableRollback       = bool(u, "enable_rollback", true),
                maxRollbackAttempts  = int(u, "max_rollback_attempts", 2),
                healthWaitSeconds    = int(u, "health_wait_seconds", 120).toLong(),
                otaHour              = int(u, "ota_hour", -1)
            )
        } ?: UpdateConfig(),

        ota = map("ota")?.let { o ->
            OtaConfig(
                enabled            = bool(o, "enabled", false),
                baseUrl            = str(o, "base_url", "https://downloads.vendor.example/download"),
                manifestUrl        = str(o, "manifest_url", "https://downloads.vendor.example/download/VMS/OTA/manifest.json")
                    .ifBlank { "https://downloads.vendor.example/download/VMS/OTA/manifest.json" },
                checkHour          = int(o, "hour", 2),
                checkJitterMinutes = int(o, "jitter_minutes", 40),
                autoApply          = bool(o, "auto_apply", true),
                maxDownloadMbps    = int(o, "max_download_mbps", 20),
                downloadRetries    = int(o, "download_retries", 5),
                allowRegistryPull  = bool(o, "allow_registry_pull", true),
                pollIntervalSeconds = int(o, "poll_seconds", 20).toLong()
            )
        } ?: OtaConfig(),

        selfHealing = map("self_healing")?.let { sh ->
            SelfHealingConfig(
                maxRestartsPerHour = int(sh, "max_restarts_per_hour", 3),
                diskCleanupPercent = int(sh, "disk_cleanup_trigger_percent", 88),
                diskTargetPercent = int(sh, "disk_cleanup_target_percent", 83)
            )
        } ?: SelfHealingConfig(),

        telegram = map("telegram")?.let { t ->
            TelegramConfig(
                botToken = str(t, "bot_token"),
                chatId   = str(t, "chat_id")
            )
        } ?: TelegramConfig(),

        log = map("log")?.let { l ->
            LogConfig(
                level    = str(l, "level", "INFO"),
                keepDays = int(l, "keep_days", 90)
            )
        } ?: LogConfig()
    )
}
