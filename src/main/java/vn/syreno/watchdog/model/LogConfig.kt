/*
 * Root log level name and event retention in days, defaulting to INFO and 90.
 */
package vn.syreno.watchdog.model

data class LogConfig(
    val level: String = "INFO",
    val keep_days: Int = 90
)
