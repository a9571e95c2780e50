package vn.syreno.nvr.services

import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

import vn.syreno.nvr.models.AppSettings
import vn.syreno.nvr.models.Cameras

/**
 * Quản lý state của AI config.
 *
 * Bool `ai_config_dirty` lưu trong `app_settings`: cờ đánh dấu AI config
 * đã thay đổi (`markDirty`) hoặc đã đồng bộ (`clearDirty`).
 *
 * `Cameras.ai_intent` (per-camera): `on`, `off` hoặc `unset`
 * (cũng trả về `unset` khi không tìm thấy camera).
 *
 * `Cameras.ai_default_zone`: `true` khi zone mặc định chưa bị thay đổi.
 */
object AiConfigState {

    private const val KEY_DIRTY = "ai_config_dirty"

    const val INTENT_UNSET = "unset"
    const val INTENT_ON = "on"
    const val INTENT_OFF = "off"

    // ── DB-bound helpers ────────────────────

    fun isDirty(): Boolean = transaction {
        AppSettings.selectAll().where { AppSettings.key eq KEY_DIRTY }
            .firstOrNull()?.get(AppSettings.value) == "true"
    }

    fun markDirty() {
        setDirty(true)
    }

    fun clearDirty() {
        setDirty(false)
    }

    private fun setDirty(value: Boolean) {
        transaction {
            val exists = AppSettings.selectAll().where { AppSettings.key eq KEY_DIRTY }.firstOrNull() != null
            if (exists) {
                AppSettings.update({ AppSettings.key eq KEY_DIRTY }) {
                    it[AppSettings.value] = value.toString()
                }
            } else {
                AppSettings.insert {
                    it[AppSettings.key] = KEY_DIRTY
                    it[AppSettings.value] = value.toString()
                }
            }
        }
    }

    fun intentOf(slug: String): String = transaction {
        Cameras.selectAll().where { Cameras.slug eq slug }.firstOrNull()
            ?.get(Cameras.aiIntent) ?: INTENT_UNSET
    }

    fun setIntent(slug: String, intent: String) {
        transaction {
            Cameras.update({ Cameras.slug eq slug }) { it[Cameras.aiIntent] = intent }
        }
    }

    fun isDefaultZoneUntouched(slug: String): Boolean = transaction {
        Cameras.selectAll().where { Cameras.slug eq slug }.firstOrNull()
            ?.get(Cameras.aiDefaultZone) ?: false
    }

    fun setDefaultZoneFlag(slug: String, value: Boolean) {
        transaction {
            Cameras.update({ Cameras.slug eq slug }) { it[Cameras.aiDefaultZone] = value }
        }
    }

    /** Liệt kê slug của các camera có `ai_intent` bằng [intent]. */
    fun slugsWithIntent(intent: String): List<String> = transaction {
        Cameras.selectAll().where { Cameras.aiIntent eq intent }
            .map { it[Cameras.slug] }
    }

    // ── Defaults ──

    /** Default class list cho default zone. */
    val DEFAULT_ZONE_OBJECTS = listOf("person", "car", "motorcycle", "bus", "truck")

    /** Default zone: tên và coordinates phủ toàn khung (normalized). */
    const val DEFAULT_ZONE_NAME = "Toàn cảnh"
    const val DEFAULT_ZONE_COORDINATES = "0.000,0.000,0.999,0.000,0.999,0.999,0.000,0.999"

    /** Zone block mặc định: tên zone → coordinates + objects. */
    fun defaultZoneBlock(): Map<String, Any> = mapOf(
        DEFAULT_ZONE_NAME to mapOf(
            "coordinates" to DEFAULT_ZONE_COORDINATES,
            "objects" to DEFAULT_ZONE_OBJECTS
        )
    )
}
