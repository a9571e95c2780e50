/*
 * Immutable payload handed to AlertManager.sendAlert, with optional extra details.
 */
package vn.syreno.watchdog.modules

data class AlertEvent(
    val type: AlertType,
    val message: String,
    val details: String? = null
)
