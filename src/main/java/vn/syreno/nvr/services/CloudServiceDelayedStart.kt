/*
 * Suspending function object that runs a delayed cloud start when invoked from a coroutine.
 */
package vn.syreno.nvr.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Đợi 0.5s rồi gọi [CloudService.start]. */
internal class CloudServiceDelayedStart : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay suspends without blocking the thread, so other coroutines keep running during the
        // pause.
        delay(500)
        CloudService.start()
    }
}
