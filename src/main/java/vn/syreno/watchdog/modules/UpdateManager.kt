/*
 * Polls for newer container images, swaps them in and rolls back when the new container does not
 * become healthy. run calls checkForUpdates at a fixed interval, and each tick goes ahead only
 * during the configured OTA hour. For each managed container, tryUpdate compares the running image
 * id with the id of the freshly pulled tag and recreates the container through docker compose. It
 * then waits on waitForHealth, and on success it records state, removes the old image and alerts;
 * on failure it alerts and hands over to performRollback. The update and every rollback attempt
 * share waitForHealth, which polls an HTTP endpoint until a 2xx reply or a deadline.
 */
package vn.syreno.watchdog.modules

import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.WatchdogConfig

// ─── Update Manager ───────────────────────────────────────────────────────────
//
// Poll registry image mới mỗi `check_interval_minutes` phút.
// Flow: check → pull → compose up -d <container> → health check → alert → rollback nếu fail.

class UpdateManager(
    private val config: WatchdogConfig,
    private val alertManager: AlertManager,
    private val db: EventLogger
) {
    private val log = LoggerFactory.getLogger(javaClass)
    private val docker = DockerApi()
    /**
     * Every successful update overwrites this file whole, so it only ever describes the last
     * container that was updated.
     */
    private val stateFile = java.io.File(System.getenv("DATA_DIR") ?: "/data", "version_state.json")
    /**
     * Shown in brackets at the head of every alert message, so operators can tell which node sent
     * it.
     */
    private val hostname = System.getenv("HOSTNAME") ?: "nvr-edge-node"

    /**
     * Returns only when DISABLE_OTA is set; otherwise it loops forever. The first check runs at
     * once, and the delay comes after each tick.
     */
    suspend fun run() {
        // DISABLE_OTA=1/true/yes parks the updater.
        if (System.getenv("DISABLE_OTA")?.lowercase() in setOf("1", "true", "yes")) {
            log.info("DISABLE_OTA set — UpdateManager parked (updates arrive via bundle/deploy, not a registry)")
            return
        }
        // Minutes are multiplied as a Long; for example, 30 minutes gives 1,800,000 ms.
        val intervalMs = config.update.check_interval_minutes * 60_000L

        while (true) {
            try {
                // A failing tick is only logged, so one bad check does not stop later polling.
                checkForUpdates()
            } catch (e: Exception) {
                log.error("UpdateManager error: ${e.message}")
            }
            delay(intervalMs)
        }
    }

    /**
     * Containers are handled one after another, so a slow health wait or rollback on one container
     * delays the check for the next.
     */
    internal suspend fun checkForUpdates() {
        if (!isInOtaWindow()) {
            log.info("Outside OTA window (ota_hour=${config.update.ota_hour}, tz=${config.schedule.timezone}) — skipping this tick")
            return
        }
        for (container in config.containers.filter { it.managed }) {
            log.info("Checking for updates: ${container.name} (${container.image})")
            tryUpdate(container.name, container.image, container.health_endpoint)
        }
    }

    /**
     * The window is the whole clock hour in the schedule timezone. With ota_hour=3, checks pass
     * from 03:00 to 03:59, and with a 30-minute interval two ticks can land inside it. The second
     * tick then finds the same image id and stops as up-to-date.
     */
    private fun isInOtaWindow(): Boolean {
        val target = config.update.ota_hour
        if (target < 0) return true // negative hour: OTA anytime
        // An invalid timezone id throws here, and run logs the exception for the whole tick.
        val now = java.time.ZonedDateTime.now(java.time.ZoneId.of(config.schedule.timezone))
        return now.hour == target
    }

    private suspend fun tryUpdate(containerName: String, image: String, healthEndpoint: String) {
        // The id is captured before the pull because it is the rollback target and the image
        // deleted after a successful update.
        val currentImageId = docker.getContainerImageId(containerName) ?: run {
            log.warn("Cannot get current image for $containerName — skipping update check")
            return
        }

        log.info("Pulling latest image: $image")
        val pulled = docker.pullImage(image)
        if (!pulled) {
            log.warn("Pull failed for $image — skipping")
            return
        }

        // An empty lookup ends the check without a log line.
        val newImageId = docker.getLocalImageId(image) ?: return
        // The check compares ids, not tags: if the pulled tag still resolves to the running
        // image's id, nothing has changed.
        if (newImageId == currentImageId) {
            log.info("$containerName is already up-to-date ($newImageId)")
            return
        }

        // Có image mới → tiến hành update
        log.info("New image detected for $containerName. Upgrading $currentImageId → $newImageId")

        db.log(EventType.UPDATE_STARTED, "Starting update: $containerName → $newImageId")

        // Recreate container bằng compose (đọc lại docker-compose.yml)
        val projectDir = System.getenv("PROJECT_DIR") ?: "/home/operator/projects/my-nvr"
        // A compose failure is only logged. The health check below still decides the outcome, so a
        // container that failed to start normally ends in rollback.
        try {
            docker.exec(arrayOf(
                "docker", "compose",
                "-f", "$projectDir/docker-compose.yml",
                "up", "-d", containerName
            ))
        } catch (e: Exception) {
            log.error("Failed to run docker compose up for $containerName: ${e.message}")
        }

        val healthWaitSeconds = config.update.health_wait_seconds
        val result = waitForHealth(healthEndpoint, healthWaitSeconds)

        if (result.healthy) {
            saveVersionState(containerName, newImageId)

            // Dọn image cũ sau khi update thành công.
            val revision = docker.getImageLabel(image, "org.opencontainers.image.revision")?.take(7) ?: "unknown"
            // The old image is removed only after health passed and state was saved; after this,
            // that image is gone from the node.
            docker.removeImage(currentImageId)

            db.log(EventType.UPDATE_SUCCESS, "Updated $containerName to $newImageId ($revision)", severity = Severity.INFO)
            alertManager.sendAlert(
                AlertEvent(
                    AlertType.UPDATE_SUCCESS,
                    "🖥️ <b>[$hostname]</b>\n✅ <b>$containerName</b> cập nhật thành công!\n📦 Version: <code>$revision</code>"
                )
            )
        } else {
            log.error("Health check failed after update (${result.reason}) — initiating rollback")
            db.log(EventType.UPDATE_FAILED, "Update failed for $containerName — rolling back (${result.reason})", severity = Severity.ERROR)
            alertManager.sendAlert(
                AlertEvent(
                    AlertType.UPDATE_FAILED,
                    "🖥️ <b>[$hostname]</b>\n⚠️ <b>$containerName</b> cập nhật THẤT BẠI! Đang rollback...\n🔍 Lý do: <code>${result.reason}</code>"
                )
            )
            performRollback(containerName, currentImageId, healthEndpoint)
        }
    }

    private suspend fun performRollback(containerName: String, oldImageId: String, healthEndpoint: String) {
        // With rollback off, the unhealthy new container is left running and only an alert goes
        // out.
        if (!config.update.enable_rollback) {
            alertManager.sendAlert(
                AlertEvent(AlertType.UPDATE_FAILED, "🖥️ <b>[$hostname]</b>\n❌ Update thất bại, rollback bị tắt. Cần can thiệp thủ công cho <b>$containerName</b>!")
            )
            return
        }

        var lastReason = "unknown"
        // If max_rollback_attempts is 0, no attempt runs and the code drops straight to the
        // ROLLBACK_FAILED path with reason "unknown".
        repeat(config.update.max_rollback_attempts) { attempt ->
            log.info("Rollback attempt ${attempt + 1} for $containerName with image $oldImageId")
            val projectDir = System.getenv("PROJECT_DIR") ?: "/home/operator/projects/my-nvr"

            try {
                // 1. Xoá container lỗi
                docker.exec(arrayOf("docker", "rm", "-f", containerName))

                // 2. Tìm image gốc của container
                val containerConfig = config.containers.find { it.name == containerName }
                // The image tag comes from the container's config first, then WRAPPER_IMAGE, then
                // a fixed default.
                val image = containerConfig?.image ?: System.getenv("WRAPPER_IMAGE") ?: "nvr-wrapper:latest"
                
                // 3. Gắn tag oldImageId sang tag gốc image
                docker.exec(arrayOf("docker", "tag", oldImageId, image))
                
                // 4. Khởi chạy lại bằng compose
                docker.exec(arrayOf(
                    "docker", "compose",
                    "-f", "$projectDir/docker-compose.yml",
                    "up", "-d", containerName
                ))
            } catch (e: Exception) {
                // Any failing step in the try block falls back to starting the existing container
                // directly; the health check below still runs either way.
                log.error("Rollback execution failed: ${e.message}")
                // Fallback thô sơ nếu compose lỗi
                docker.startContainer(containerName)
            }

            // Rollback attempts always wait 60 seconds for health, whatever health_wait_seconds is
            // set to.
            val result = waitForHealth(healthEndpoint, 60)
            lastReason = result.reason
            if (result.healthy) {
                db.log(EventType.ROLLBACK_SUCCESS, "Rollback to $oldImageId succeeded", severity = Severity.INFO)
                alertManager.sendAlert(
                    AlertEvent(AlertType.ROLLBACK_SUCCESS, "🖥️ <b>[$hostname]</b>\n↩️ <b>$containerName</b> đã rollback thành công về image cũ!")
                )
                return
            }
        }

        db.log(EventType.ROLLBACK_FAILED, "All rollback attempts failed for $containerName ($lastReason)", severity = Severity.CRITICAL)
        alertManager.sendAlert(
            AlertEvent(
                AlertType.CRITICAL,
                "🖥️ <b>[$hostname]</b>\n🚨 <b>CRITICAL:</b> <b>$containerName</b> không thể rollback sau ${config.update.max_rollback_attempts} lần — cần can thiệp thủ công!\n🔍 Lý do lần cuối: <code>$lastReason</code>"
            )
        )
    }

    // ─── Health check ───────────────────────────────────────────────────────────

    private data class HealthResult(val healthy: Boolean, val reason: String)

    /**
     * Chờ tới khi healthEndpoint trả 2xx, hoặc hết `maxSeconds`.
     */
    private suspend fun waitForHealth(endpoint: String, maxSeconds: Long): HealthResult {
        /**
         * With no endpoint, the container gets a 10-second grace period and is treated as healthy,
         * so updates and rollbacks never fail the health check.
         */
        if (endpoint.isBlank()) {
            delay(10_000) // không khai báo endpoint thì vẫn cho khởi động một lúc
            return HealthResult(true, "no health_endpoint configured")
        }
        /**
         * For example, maxSeconds=120 sets the deadline 120,000 ms ahead. Each probe can take up
         * to 3 s to connect plus 3 s to read, with a 5 s pause after it, so the last probe may end
         * past the deadline.
         */
        val deadline = System.currentTimeMillis() + maxSeconds * 1000
        var lastError = "no response received"
        while (System.currentTimeMillis() < deadline) {
            try {
                val conn = java.net.URL(endpoint)
                    .openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 3_000
                conn.readTimeout = 3_000
                conn.requestMethod = "GET"
                val code = conn.responseCode
                conn.disconnect()
                // Any 2xx code ends the wait at once. Other codes, such as 503, are recorded as
                // the last error and retried.
                if (code in 200..299) return HealthResult(true, "ok ($code)")
                lastError = "HTTP $code from $endpoint"
            } catch (e: Exception) {
                lastError = "${e.javaClass.simpleName}: ${e.message} ($endpoint)"
            }
            // Pause between probes, taken after both failed requests and non-2xx replies.
            delay(5_000)
        }
        /**
         * The reason carries the last HTTP code or exception, and the callers pass it on into
         * event logs and alerts.
         */
        return HealthResult(false, "timeout after ${maxSeconds}s — last error: $lastError")
    }

    // ─── Version state ──────────────────────────────────────────────────────────

    private fun saveVersionState(name: String, imageId: String) {
        stateFile.parentFile?.mkdirs()
        // The JSON is built by string interpolation, with the timestamp in the ISO-8601 form
        // produced by Instant.toString.
        stateFile.writeText("""{"container":"$name","imageId":"$imageId","updatedAt":"${java.time.Instant.now()}"}""")
    }

}
