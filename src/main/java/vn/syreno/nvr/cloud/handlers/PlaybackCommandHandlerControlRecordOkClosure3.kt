package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.cloud.PlaybackPeerManager

internal class PlaybackCommandHandlerControlRecordOkClosure3 : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = PlaybackPeerManager.pause()
}
