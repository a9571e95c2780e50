package vn.syreno.nvr.services

import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

import vn.syreno.nvr.models.AppSettings
import vn.syreno.nvr.utils.AppLogger

/**
 * CRUD on the central `app_settings` key/value table.
 *
 * `get` returns the given default (an empty string if none is given) for
 * unknown keys or when the lookup fails.
 */
object AppSettingsService {

    const val KEY_AI_SOURCE_MODE = "ai_source_mode"
    const val MODE_ALL = "all"
    const val MODE_BOX_ONLY = "box_only"

    /** True only when the stored AI source mode is `MODE_BOX_ONLY`; defaults to `MODE_ALL`. */
    fun isBoxOnly(): Boolean = get(KEY_AI_SOURCE_MODE, MODE_ALL) == MODE_BOX_ONLY

    fun get(key: String, default: String = ""): String {
        return try {
            transaction {
                AppSettings.selectAll()
                    .where { AppSettings.key eq key }
                    .firstOrNull()
                    ?.get(AppSettings.value)
            } ?: default
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "SETTINGS", "GET_FAIL", "key=$key err=${e.message}")
            default
        }
    }

    fun set(key: String, value: String) = transaction {
        val exists = AppSettings.selectAll()
            .where { AppSettings.key eq key }
            .firstOrNull() != null
        if (exists) {
            AppSettings.update({ AppSettings.key eq key }) {
                it[AppSettings.value] = value
                it[AppSettings.updatedAt] = CurrentDateTime
            }
        } else {
            AppSettings.insert {
                it[AppSettings.key] = key
                it[AppSettings.value] = value
            }
        }
    }
}
