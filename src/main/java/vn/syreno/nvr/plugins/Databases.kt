package vn.syreno.nvr.plugins

import io.ktor.server.application.Application
import java.io.File
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.yaml.snakeyaml.Yaml
import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.models.AppSettings
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.models.CloudCameras
import vn.syreno.nvr.models.CloudConfig
import vn.syreno.nvr.models.Gateways
import vn.syreno.nvr.models.IntegrationConnections
import vn.syreno.nvr.models.IntegrationSettings
import vn.syreno.nvr.models.LockConfig
import vn.syreno.nvr.models.Schedules
import vn.syreno.nvr.models.SecurityQuestions
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.CryptoUtils

private const val INTEGRATION_DEFAULT_USERNAME = "admin"
private const val INTEGRATION_DEFAULT_PASSWORD = "CHANGE_ME"

fun Application.configureDatabases() {
    val dataDir = File("data")
    if (!dataDir.exists()) dataDir.mkdirs()

    // This must run before the transaction, because the cloud camera migration encrypts passwords
    // with CryptoUtils.
    CryptoUtils.initDeviceKey()

    // WAL lets reads run alongside the single writer, and synchronous=1 is NORMAL. A negative
    // cache_size is in KiB, so -16000 gives about 16 MB of page cache. The relative path needs the
    // data directory created above.
    val database = Database.connect(
        "jdbc:sqlite:data/nvr.db?journal_mode=WAL&synchronous=1&cache_size=-16000&foreign_keys=on",
        driver = "org.sqlite.JDBC"
    )

    transaction(database) {
        // This only adds missing tables and columns. It has to finish before the helpers below
        // read columns such as ai_intent or password_len.
        SchemaUtils.createMissingTablesAndColumns(
            Cameras,
            Schedules,
            LockConfig,
            SecurityQuestions,
            AIEvents,
            CloudConfig,
            CloudCameras,
            Gateways,
            IntegrationSettings,
            IntegrationConnections,
            AppSettings
        )
        // Order matters. Migration runs first so that cam_<channel_id> rows it inserts can also be
        // marked by the ai_intent backfill. Each helper catches and logs its own errors, so a
        // failure does not skip the later steps.
        migrateCloudCamerasIntoCameras()
        seedIntegrationSettings()
        backfillAiIntent()
    }
}

/**
 * Đánh dấu `ai_intent=on` cho các camera đã được cấu hình vùng nhận diện (`zones` trong `config.yml`).
 * Camera không có vùng thì không bị đụng tới. Chỉ động vào các dòng đang `unset`, nên chạy lặp là no-op an toàn.
 */
private fun backfillAiIntent() {
    try {
        val path = System.getenv("CONFIG_PATH") ?: "config/config.yml"
        val file = File(path)
        // With no config file, or an empty one where load returns null, nothing is backfilled.
        if (!file.exists()) return
        @Suppress("UNCHECKED_CAST")
        val root = (Yaml().load(file.readText()) as Map<String, Any>?) ?: return
        @Suppress("UNCHECKED_CAST")
        val cameras = root["cameras"] as? Map<String, Any> ?: return

        var updated = 0
        for ((slug, raw) in cameras) {
            @Suppress("UNCHECKED_CAST")
            val block = raw as? Map<String, Any> ?: continue
            @Suppress("UNCHECKED_CAST")
            val zones = block["zones"] as? Map<String, Any>
            // A missing, non-map or empty zones block leaves the camera untouched.
            if (zones.isNullOrEmpty()) continue
            // Returns the affected row count. Rows not still "unset" give 0, so a rerun adds
            // nothing. The YAML key must equal Cameras.slug to match.
            updated += Cameras.update({ (Cameras.slug eq slug) and (Cameras.aiIntent eq "unset") }) {
                it[Cameras.aiIntent] = "on"
            }
        }
        if (updated > 0) {
            AppLogger.info(
                AppLogger.Module.SYSTEM, "DB", "AI_INTENT_BACKFILL",
                "$updated camera đang có vùng nhận diện được đánh dấu ai_intent=on"
            )
        }
    } catch (e: Exception) {
        AppLogger.warn(
            AppLogger.Module.SYSTEM, "DB", "AI_INTENT_BACKFILL_FAIL", e.message.toString()
        )
    }
}

/** Insert mặc định row `id=1` cho Integration nếu DB chưa có, với tài khoản và mật khẩu mặc định. */
private fun seedIntegrationSettings() {
    try {
        val existing = IntegrationSettings.selectAll()
            .where { IntegrationSettings.id eq 1 }
            .firstOrNull()
        // Seeding happens only while row id=1 is absent. An existing row is never reset, so a
        // changed password survives restarts.
        if (existing == null) {
            IntegrationSettings.insert {
                it[IntegrationSettings.id] = 1
                it[enabled] = true
                it[username] = INTEGRATION_DEFAULT_USERNAME
                it[passwordHash] = hashPattern(INTEGRATION_DEFAULT_PASSWORD)
                // Stores the plain default's length, so "CHANGE_ME" gives 9.
                it[passwordLen] = INTEGRATION_DEFAULT_PASSWORD.length
            }
            AppLogger.info(
                AppLogger.Module.SYSTEM, "DB", "INTEGRATION_SEED",
                "integration_settings row id=1 created (default account $INTEGRATION_DEFAULT_USERNAME, enabled)"
            )
        } else if (existing[IntegrationSettings.passwordLen] == 0 && existing[IntegrationSettings.passwordHash].isNotBlank()) {
            // Row cũ chưa có passwordLen: nếu hash trùng mật khẩu mặc định thì ghi độ dài mặc định,
            // khác mặc định -> giữ 0.
            val (ok) = verifyPattern(INTEGRATION_DEFAULT_PASSWORD, existing[IntegrationSettings.passwordHash])
            if (ok) {
                IntegrationSettings.update({ IntegrationSettings.id eq 1 }) {
                    it[passwordLen] = INTEGRATION_DEFAULT_PASSWORD.length
                }
                AppLogger.info(
                    AppLogger.Module.SYSTEM, "DB", "INTEGRATION_BACKFILL",
                    "password_len backfilled to default length"
                )
            }
        }
    } catch (e: Exception) {
        AppLogger.warn(
            AppLogger.Module.SYSTEM, "DB", "INTEGRATION_SEED_FAIL", e.message ?: "", e
        )
    }
}

/**
 * Migrate dữ liệu từ bảng cũ `cloud_cameras` sang bảng hợp nhất `cameras`.
 * Behavior:
 * - Mỗi row trong `cloud_cameras` → tìm `cameras` row cùng `channel_id` (hoặc cùng (ip, port)).
 *   Nếu khớp → MERGE (update channel_id + cloud creds, trừ khi đã trùng sẵn).
 *   Nếu không khớp → INSERT row mới với slug `cam_<channel_id>`.
 * - KHÔNG xóa bảng cũ.
 * - Idempotent: chạy lại không tạo duplicate (dùng exists check theo channel_id/ip+port).
 *
 * @sideeffect Đọc cloud_cameras, ghi cameras. Skip nếu cloud_cameras rỗng.
 */
private fun migrateCloudCamerasIntoCameras() {
    var inserted = 0
    var merged = 0
    try {
        val oldRows = CloudCameras.selectAll().toList()
        if (oldRows.isEmpty()) return  // Không có gì để migrate.

        for (row in oldRows) {
            val channelId = row[CloudCameras.channelId]
            val ip = row[CloudCameras.ip]
            val port = row[CloudCameras.port]
            val plainPwd = row[CloudCameras.password]
            // An empty password is stored as null instead of encrypting an empty string.
            val encryptedPwd = if (plainPwd.isNotEmpty()) CryptoUtils.encrypt(plainPwd) else null

            // Tìm row cameras cùng channel_id hoặc cùng ip+port.
            val existing = Cameras.selectAll().where {
                (Cameras.channelId eq channelId) or
                    ((Cameras.ip eq ip) and (Cameras.onvifPort eq port))
            }.firstOrNull()

            // Matches on channel_id or on (ip, onvifPort). If both match different rows,
            // firstOrNull takes just one.
            if (existing != null) {
                // Bỏ qua nếu row đã có cùng channel_id, main token và rtsp url.
                val alreadyHasCloud =
                    existing[Cameras.channelId] == channelId &&
                        existing[Cameras.mainToken] == row[CloudCameras.mainToken] &&
                        existing[Cameras.rtspUrl] == row[CloudCameras.rtspUrl]
                // If any of the three fields differs, every cloud field is overwritten, including
                // password (null when the old one was empty). ptzEnabled is kept.
                if (!alreadyHasCloud) {
                    Cameras.update({ Cameras.slug eq existing[Cameras.slug] }) {
                        it[Cameras.channelId] = channelId
                        it[Cameras.username] = row[CloudCameras.username]
                        it[Cameras.passwordEncrypted] = encryptedPwd
                        it[Cameras.mainToken] = row[CloudCameras.mainToken]
                        it[Cameras.subToken] = row[CloudCameras.subToken]
                        it[Cameras.rtspUrl] = row[CloudCameras.rtspUrl]
                        it[Cameras.subRtspUrl] = row[CloudCameras.subRtspUrl]
                        it[Cameras.macAddress] = row[CloudCameras.macAddress]
                        it[Cameras.hasPtz] = row[CloudCameras.hasPtz]
                    }
                    merged++
                }
                continue
            }

            // Không có row → insert mới với slug sinh từ channel_id.
            val newSlug = "cam_$channelId"
            val slugExists = Cameras.selectAll().where { Cameras.slug eq newSlug }.firstOrNull() != null
            // When the slug is already taken, the old row is skipped and not counted.
            if (slugExists) continue

            Cameras.insert {
                it[slug] = newSlug
                // A blank name falls back to "Camera 12" for channel 12.
                it[displayName] = row[CloudCameras.name].ifBlank { "Camera $channelId" }
                it[Cameras.ip] = ip
                it[onvifPort] = port
                it[ptzEnabled] = row[CloudCameras.hasPtz]
                it[Cameras.channelId] = channelId
                it[Cameras.username] = row[CloudCameras.username]
                it[passwordEncrypted] = encryptedPwd
                it[Cameras.mainToken] = row[CloudCameras.mainToken]
                it[Cameras.subToken] = row[CloudCameras.subToken]
                it[Cameras.rtspUrl] = row[CloudCameras.rtspUrl]
                it[Cameras.subRtspUrl] = row[CloudCameras.subRtspUrl]
                it[Cameras.macAddress] = row[CloudCameras.macAddress]
                it[Cameras.hasPtz] = row[CloudCameras.hasPtz]
            }
            inserted++
        }
    } catch (e: Exception) {
        AppLogger.warn(
            AppLogger.Module.SYSTEM, "DB", "MIGRATION_CLOUD_CAMERAS_FAIL", e.message ?: "", e
        )
        // Counts of rows written before the failure are not logged.
        return
    }
    if (inserted > 0 || merged > 0) {
        AppLogger.info(
            AppLogger.Module.SYSTEM, "DB", "MIGRATION_CLOUD_CAMERAS",
            "inserted=$inserted merged=$merged"
        )
    }
}
