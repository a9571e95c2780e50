/*
 * Resumes playback by swapping the peer's source to the VOD URL at the rate saved in the PlayPos,
 * returning whether the swap happened.
 */
package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.cloud.PlaybackPeerManager

internal class PlaybackCommandHandlerResumeAction(
    private val vodUrl: String,
    private val st: PlaybackCommandHandler.PlayPos
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = PlaybackPeerManager.swapSource(vodUrl, st.rate)
}
