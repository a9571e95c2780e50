/*
 * Suspending action, invoked with a coroutine scope, that stops playback through
 * PlaybackPeerManager and returns nothing.
 */
package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.cloud.PlaybackPeerManager

internal class PlaybackCommandHandlerPeerStop : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PlaybackPeerManager.stop()
    }
}
