/*
 * Switches the playback peer to a chosen recording by swapping its source to the VOD URL at the
 * given rate. Only after the swap succeeds does it store the token and play position for the
 * recording's channel and reply with the token. If the swap fails, it logs a warning and returns
 * error E0011, leaving the stored state untouched.
 */
package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.cloud.PlaybackPeerManager
import vn.syreno.nvr.services.PlaybackService
import vn.syreno.nvr.utils.AppLogger

internal class PlaybackCommandHandlerRecordSelect(
    private val vodUrl: String,
    private val rate: Double,
    private val parsed: PlaybackService.RecordingToken,
    private val token: String,
    private val slug: String,
    private val adjustedStartSec: Long
) : suspend (CoroutineScope) -> JsonObject {
    override suspend fun invoke(scope: CoroutineScope): JsonObject {
        val swapped = PlaybackPeerManager.swapSource(srcUrl = vodUrl, rate = rate)
        if (!swapped) {
            AppLogger.warn(
                AppLogger.Module.SYSTEM,
                "PLAYBACK",
                "SELECT_RECORD_SWAP_FAIL",
                "vodUrl=$vodUrl — no active playback peer? (post_select_record before PLAYBACK offer)"
            )
            return CommandDispatcher.errorResponse("E0011", "No active playback peer to switch — open a PLAYBACK session first")
        }
        // The token is stored under the recording's channel id, the same key that setPlayPos uses
        // below.
        PlaybackCommandHandler.activePlaybackTokens[parsed.channelId] = token
        // The saved position runs from adjustedStartSec rather than the token's own start, up to
        // the parsed endSec, at the current rate.
        PlaybackCommandHandler.setPlayPos(parsed.channelId, slug, adjustedStartSec, parsed.endSec, rate)
        AppLogger.info(
            AppLogger.Module.SYSTEM, "PLAYBACK", "SELECT_RECORD_OK", "channelId=${parsed.channelId} vodUrl=$vodUrl"
        )
        return CommandDispatcher.successResponse(buildJsonObject {
            put("token", token)
            put("status", "ok")
        })
    }
}
