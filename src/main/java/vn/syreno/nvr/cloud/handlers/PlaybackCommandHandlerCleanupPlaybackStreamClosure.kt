package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.cloud.PlaybackPeerManager

internal class PlaybackCommandHandlerCleanupPlaybackStreamClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PlaybackPeerManager.stop()
    }
}
