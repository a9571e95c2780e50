/*
 * Four severity levels, ranked from INFO up to CRITICAL.
 */
package vn.syreno.watchdog.modules

/**
 * Declaration order sets ordinal and compareTo, so reordering changes comparisons.
 */
enum class Severity { INFO, WARN, ERROR, CRITICAL }
