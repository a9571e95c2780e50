/*
 * Immutable record of one event; data class equality compares all seven fields, and details may be
 * null.
 */
package vn.syreno.watchdog.modules

import java.time.LocalDateTime

data class WatchdogEvent(
    val id: Long,
    val type: EventType,
    val message: String,
    val details: String?,
    val timestamp: LocalDateTime,
    val severity: Severity,
    val resolved: Boolean
)
