/*
 * Suspending action, invoked with a coroutine scope, that pauses playback through
 * PlaybackPeerManager and returns its Boolean result.
 */
package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.cloud.PlaybackPeerManager

internal class PlaybackCommandHandlerPauseAction : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = PlaybackPeerManager.pause()
}
