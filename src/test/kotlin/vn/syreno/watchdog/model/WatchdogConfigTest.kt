package vn.syreno.watchdog.model

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class WatchdogConfigTest {
    @TempDir
    lateinit var dir: File

    private fun load(yaml: String) = loadConfig(File(dir, "watchdog.yml").apply { writeText(yaml) }.path)

    @Test
    fun `yaml keys map to fields and missing sections keep defaults`() {
        val c = load(
            """
            containers:
              - name: nvr-wrapper
                image: ${'$'}{WRAPPER_IMAGE}
                health_endpoint: http://127.0.0.1:3000/api/health
                managed: true
            thresholds:
              cpu_percent: 70
              consecutive_failures: 4
            ota:
              hour: 3
              jitter_minutes: 0
              poll_seconds: 5
              manifest_url: ""
            self_healing:
              disk_cleanup_trigger_percent: 80
              disk_cleanup_target_percent: 70
            telegram:
              bot_token: ${'$'}{TELEGRAM_BOT_TOKEN}
              chat_id: "42"
            """.trimIndent()
        )
        val w = c.containers.single()
        assertEquals(ContainerConfig("nvr-wrapper", "nvr-wrapper:latest", "http://127.0.0.1:3000/api/health", true), w)
        assertEquals(ThresholdConfig(cpu_percent = 70, consecutive_failures = 4), c.thresholds)
        assertEquals(3, c.ota.hour)
        assertEquals(0, c.ota.jitter_minutes)
        assertEquals(5L, c.ota.poll_seconds)
        // A blank manifest URL falls back to the vendor manifest
        assertEquals("https://downloads.vendor.example/download/VMS/OTA/manifest.json", c.ota.manifest_url)
        assertEquals(SelfHealingConfig(3, 80, 70), c.self_healing)
        // ${VAR} placeholders are replaced by the variable, or "" when unset
        assertEquals(TelegramConfig("", "42"), c.telegram)
        // Sections absent from the file keep the classes' defaults
        assertEquals(ScheduleConfig(), c.schedule)
        assertEquals(UpdateConfig(), c.update)
        assertEquals(LogConfig(), c.log)
    }
}
