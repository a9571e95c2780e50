/*
 * Suspending function object that hands cloud startup to CloudService whenever a coroutine invokes
 * it.
 */
package vn.syreno.nvr.services

import kotlinx.coroutines.CoroutineScope

/** Chạy [CloudService.runCloudStartup]. */
internal class CloudServiceStartupTask : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        CloudService.runCloudStartup()
    }
}
