/*
 * Maps each alert type to the event type used for logging. Most alert types map to the event type
 * with the same name.
 */
package vn.syreno.watchdog.modules

fun AlertType.toEventType(): EventType = when (this) {
    AlertType.CPU_HIGH -> EventType.CPU_HIGH
    AlertType.RAM_HIGH -> EventType.RAM_HIGH
    AlertType.DISK_HIGH -> EventType.DISK_HIGH
    AlertType.TEMP_HIGH -> EventType.TEMP_HIGH
    AlertType.CONTAINER_DOWN -> EventType.CONTAINER_DOWN
    AlertType.CONTAINER_RESTARTED -> EventType.CONTAINER_RESTARTED
    AlertType.NETWORK_DOWN -> EventType.NETWORK_DOWN
    AlertType.NETWORK_RESTORED -> EventType.NETWORK_RESTORED
    AlertType.UPDATE_SUCCESS -> EventType.UPDATE_SUCCESS
    AlertType.UPDATE_FAILED -> EventType.UPDATE_FAILED
    AlertType.ROLLBACK_SUCCESS -> EventType.ROLLBACK_SUCCESS
    AlertType.ROLLBACK_FAILED -> EventType.ROLLBACK_FAILED
    AlertType.DISK_CLEANUP -> EventType.DISK_CLEANUP
    // These are the two cases whose names differ: SYSTEM_RECOVERED logs as NVR_RESTARTED and
    // CRITICAL as NVR_DOWN. The when has no else branch, so adding an AlertType value stops
    // compilation until it is mapped here.
    AlertType.SYSTEM_RECOVERED -> EventType.NVR_RESTARTED
    AlertType.CRITICAL -> EventType.NVR_DOWN
}
