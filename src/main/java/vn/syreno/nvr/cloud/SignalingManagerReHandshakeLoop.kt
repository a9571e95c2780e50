/*
 * Suspend loop that waits, then calls the registered reconnect action. It repeats until the action
 * returns without throwing or the scope is no longer active.
 */
package vn.syreno.nvr.cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import vn.syreno.nvr.utils.AppLogger

internal class SignalingManagerReHandshakeLoop : suspend (CoroutineScope) -> Unit {
    // Retries the reconnect with a doubling delay, capped at five minutes.
    override suspend fun invoke(scope: CoroutineScope) {
        var delay = 5_000L
        while (scope.isActive) {
            delay(delay)
            try {
                CloudReconnectContext.reconnect?.invoke()
                // A null reconnect action also counts as success and ends the loop.
                return
            } catch (e: Exception) {
                // Waits run 5s, 10s, 20s, 40s, 80s and 160s, then 300s for every later try.
                delay = (delay * 2).coerceAtMost(300_000L)
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "REHANDSHAKE_RETRY", "Retrying in ${delay / 1000}s: ${e.message}")
            }
        }
    }
}
