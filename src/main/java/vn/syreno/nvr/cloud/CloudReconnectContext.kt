package vn.syreno.nvr.cloud

/**
 * Lightweight holder for the cloud reconnect callback, so callers can trigger
 * a reconnect without depending on the connection manager directly.
 */
object CloudReconnectContext {
    /** Null when no reconnect callback is registered. */
    var reconnect: (() -> Unit)? = null
}
