/*
 * Changes playback speed by swapping the peer's source to a new VOD URL, using the scale as the
 * rate, and returns the swap result.
 */
package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.cloud.PlaybackPeerManager

internal class PlaybackCommandHandlerScaleAction(
    private val newVodUrl: String,
    private val scale: Double
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = PlaybackPeerManager.swapSource(newVodUrl, scale)
}
