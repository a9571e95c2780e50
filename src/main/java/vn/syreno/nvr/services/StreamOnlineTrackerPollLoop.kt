package vn.syreno.nvr.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import vn.syreno.nvr.utils.AppLogger

/** Polling loop: polls once, logs any failure, waits 2 s, until the scope is no longer active. */
internal class StreamOnlineTrackerPollLoop : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // runCatching also catches CancellationException. The loop then ends at isActive or
            // delay.
            runCatching { StreamOnlineTracker.pollOnce() }
                .onFailure { AppLogger.warn(AppLogger.Module.SYSTEM, "INTEGRATION", "ONLINE_TRACKER_ERR", it.message ?: "") }
            // Fixed delay after each poll, so the period is the poll time plus POLL_MS.
            delay(StreamOnlineTracker.POLL_MS)
        }
    }
}
