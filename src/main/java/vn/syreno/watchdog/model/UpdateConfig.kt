/*
 * Holds update timing and rollback settings; the check interval is in minutes and the health wait
 * is in seconds.
 */
package vn.syreno.watchdog.model

data class UpdateConfig(
    val check_interval_minutes: Long = 60,
    val enable_rollback: Boolean = true,
    val max_rollback_attempts: Int = 2,
    val health_wait_seconds: Long = 120,
    val ota_hour: Int = -1
)
