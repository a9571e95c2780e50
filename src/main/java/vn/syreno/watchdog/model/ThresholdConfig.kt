/*
 * Holds CPU, RAM, disk and temperature limits, plus a consecutive-failure count that defaults to
 * two.
 */
package vn.syreno.watchdog.model

data class ThresholdConfig(
    val cpu_percent: Int = 95,
    val ram_percent: Int = 90,
    val disk_percent: Int = 95,
    val temp_celsius: Int = 85,
    val consecutive_failures: Int = 2
)
