/*
 * Holds a restart limit and disk-cleanup percentages; the cleanup trigger (88) defaults above the
 * target (83).
 */
package vn.syreno.watchdog.model

data class SelfHealingConfig(
    val max_restarts_per_hour: Int = 3,
    val disk_cleanup_trigger_percent: Int = 88,
    val disk_cleanup_target_percent: Int = 83
)
