/*
 * Suspending job that processes one event's clip through EventClipService and turns any thrown
 * Exception into a warning log plus a failed status.
 */
package vn.syreno.nvr.services

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.utils.AppLogger

/** Xử lý clip cho event; lỗi thì ghi log và đánh dấu "failed". */
internal class EventClipServiceClipJob(
    private val eventId: String, private val slug: String, private val tsMs: Long,
    private val snapshotBase64: String?, private val boxPixel: List<Double>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Throwables that are not Exceptions pass through uncaught, while coroutine cancellation,
        // an Exception subclass, is caught here too.
        try {
            EventClipService.process(eventId, slug, tsMs, snapshotBase64, boxPixel)
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "EVENT_CLIP", "PROCESS_FAIL", "id=$eventId err=${e.message}")
            // Setting the status means a failure shows on the event itself, not only in the log.
            EventClipService.setStatus(eventId, "failed")
        }
    }
}
