/*
 * Turns cloud playback commands into PlaybackService calls and keeps track of each channel's
 * playback state so later control actions have something to act on. handle is the single entry
 * point: it picks a handler by function name, and every handler returns a JsonObject built by
 * CommandDispatcher's success or error helpers. Two concurrent maps hold the shared state, both
 * keyed by channel id: the active playback token and a PlayPos anchor used to estimate the current
 * media second. selectRecord fills both maps, the pause, scale and seek paths in controlRecord
 * rewrite the anchor, and cleanupPlaybackStream clears both. Service calls that suspend are run
 * inside runBlocking, so the calling thread waits for each one to finish.
 */
package vn.syreno.nvr.cloud.handlers

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.services.PlaybackService
import vn.syreno.nvr.utils.AppLogger

object PlaybackCommandHandler {

    // Active playback tokens: channel_id → playback token (for control_record)
    internal val activePlaybackTokens = ConcurrentHashMap<String, String>()

    /**
     * Anchors a channel's media timeline to a wall-clock instant. startSec is the media second
     * when the anchor was set, endSec is the upper bound for estimates, and rate scales how fast
     * media time runs against wall time.
     */
    internal data class PlayPos(
        val slug: String,
        val startSec: Long,
        val endSec: Long,
        val wallStartMs: Long,
        val rate: Double,
        val paused: Boolean = false,
    )
    /**
     * Position anchors per channel id. They are written by setPlayPos and by the pause branch, and
     * removed only by cleanupPlaybackStream.
     */
    private val playPos = ConcurrentHashMap<String, PlayPos>()

    /**
     * Always stores a fresh anchor stamped with the current wall time and paused=false. Any call
     * therefore also resumes a paused entry and restarts the elapsed-time count from startSec.
     */
    internal fun setPlayPos(channelId: String, slug: String, startSec: Long, endSec: Long, rate: Double) {
        playPos[channelId] = PlayPos(slug, startSec, endSec, System.currentTimeMillis(), rate)
    }

    private fun currentRate(channelId: String): Double = playPos[channelId]?.rate ?: 1.0

    /**
     * Estimates the media second now playing from the anchor. It returns null when the channel has
     * no anchor, and returns the frozen startSec while paused.
     */
    private fun currentMediaSec(channelId: String): Long? {
        val pos = playPos[channelId] ?: return null
        if (pos.paused) return pos.startSec
        // Example: startSec=100, rate=2.0, 5000 ms since the anchor gives 5.0 s × 2.0 = 10 media
        // seconds, so the estimate is 110.
        val elapsedMedia = ((System.currentTimeMillis() - pos.wallStartMs) / 1000.0) * pos.rate
        // The fractional part is truncated, and the result is clamped to [startSec, endSec], so an
        // anchor that runs past its range reports endSec.
        return (pos.startSec + elapsedMedia.toLong()).coerceIn(pos.startSec, pos.endSec)
    }

    /**
     * Records the token first. A position anchor at the token's own startSec with rate 1.0 is
     * added only when the token parses and its channel maps to a slug; otherwise only the token is
     * stored.
     */
    fun onPlaybackStarted(channelId: String, token: String) {
        activePlaybackTokens[channelId] = token
        // Register playPos for seek tracking
        val parsed = PlaybackService.parseToken(token)
        if (parsed != null) {
            val slug = PlaybackService.channelToSlug(parsed.channelId)
            if (slug != null) setPlayPos(channelId, slug, parsed.startSec, parsed.endSec, 1.0)
        }
        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "PLAYBACK_STARTED",
            "channelId=$channelId token=$token")
    }

    /**
     * channel_id takes priority over sourceToken, and empty strings count as absent. It returns
     * null when neither field is given or when the sourceToken lookup finds no channel.
     */
    private fun resolveChannelId(data: JsonObject): String? {
        val fromChannelId = data["channel_id"]?.jsonPrimitive?.content
        if (!fromChannelId.isNullOrEmpty()) return fromChannelId

        val sourceToken = data["sourceToken"]?.jsonPrimitive?.content
        if (!sourceToken.isNullOrEmpty()) {
            val resolved = PlaybackService.sourceTokenToChannelId(sourceToken)
            if (resolved == null) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "RESOLVE_CHANNEL_FAIL",
                    "sourceToken=$sourceToken not found in cameras table")
            } else {
                AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "RESOLVE_CHANNEL_OK",
                    "sourceToken=$sourceToken → channelId=$resolved")
            }
            return resolved
        }

        return null
    }

    /**
     * Several wire names share one handler: both select variants, the get and post calendar
     * searches, and the get and post recording searches. Any other name gets error E0008.
     */
    fun handle(func: String, data: JsonObject): JsonObject {
        return when (func) {
            "post_control_record"            -> controlRecord(data)
            "post_search_findrecordings"     -> findRecordings(data)
            "post_select_record_timestamp"   -> selectRecord(data)
            "post_select_record"             -> selectRecord(data)
            "post_search_calendar", "get_search_calendar" -> searchCalendar(data)
            "get_search_findrecordings"      -> findRecordings(data)
            "get_recording_recordingjob"     -> getRecordingJob(data)
            else -> CommandDispatcher.errorResponse("E0008", "Function not supported: $func")
        }
    }

    /**
     * The request data is only logged. The response lists every job returned by the service, with
     * jobToken, mode and profileToken for each.
     */
    private fun getRecordingJob(data: JsonObject): JsonObject {
        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "GET_RECORDING_JOB", "data=$data")
        val jobs = PlaybackService.listRecordingJobs()
        return CommandDispatcher.successResponse(buildJsonObject {
            putJsonArray("jobItems") {
                jobs.forEach { job ->
                    addJsonObject {
                        put("jobToken", job.jobToken)
                        put("mode", job.mode)
                        put("profileToken", job.profileToken)
                    }
                }
            }
        })
    }

    private fun searchCalendar(data: JsonObject): JsonObject {
        val channelId = resolveChannelId(data)
        // The sourceToken echoed back is the request's sourceToken, or else channel_id, or else an
        // empty string.
        val sourceToken = data["sourceToken"]?.jsonPrimitive?.contentOrNull
            ?: data["channel_id"]?.jsonPrimitive?.contentOrNull
            ?: ""
        val timeRange = data["timeRange"]?.jsonObject
        // doubleOrNull accepts JSON numbers or numeric strings, and toLong truncates any fraction.
        // A missing timeRange or bound becomes 0.
        val startMs: Long = timeRange?.get("startTime")?.jsonPrimitive?.doubleOrNull?.toLong()
            ?: 0L
        val endMs: Long = timeRange?.get("endTime")?.jsonPrimitive?.doubleOrNull?.toLong()
            ?: 0L
        val offsetMs: Long = data["offset"]?.jsonPrimitive?.doubleOrNull?.toLong()
            ?: PlaybackService.defaultOffsetMs()

        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "SEARCH_CALENDAR_REQ",
            "channelId=$channelId offset=$offsetMs range=[$startMs,$endMs]")

        // channelId may be null here, because unlike findRecordings this path does not reject an
        // unresolved channel.
        val dates = PlaybackService.getCalendar(channelId, offsetMs, startMs, endMs)

        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "SEARCH_CALENDAR_OK",
            "channelId=$channelId dates=$dates")

        return CommandDispatcher.successResponse(buildJsonObject {
            put("sourceToken", sourceToken)
            putJsonArray("calendar") {
                dates.forEach { add(JsonPrimitive(it)) }
            }
            // The same date list is written under both "calendar" and "dates".
            putJsonArray("dates") {
                dates.forEach { add(JsonPrimitive(it)) }
            }
        })
    }

    // timeRange values are in milliseconds; after/before and start_time/end_time are in seconds.
    private fun findRecordings(data: JsonObject): JsonObject {
        // Resolution failure ends the request with E0007 before any bounds are parsed.
        val channelId = resolveChannelId(data)
            ?: return CommandDispatcher.errorResponse("E0007", "Missing channel_id or unknown sourceToken")
        val requestSourceToken = data["sourceToken"]?.jsonPrimitive?.contentOrNull
            ?: data["channel_id"]?.jsonPrimitive?.contentOrNull
        val timeRange = data["timeRange"]?.jsonObject
        // The lower bound is taken in priority order: timeRange.startTime in ms divided by 1000,
        // then after, then start_time, then 0. Example: startTime=125500 gives 125, because
        // integer division truncates.
        val afterSec: Long = timeRange?.get("startTime")?.jsonPrimitive?.doubleOrNull?.toLong()?.div(1000)
            ?: data["after"]?.jsonPrimitive?.doubleOrNull?.toLong()
            ?: data["start_time"]?.jsonPrimitive?.doubleOrNull?.toLong()
            ?: 0L
        // The upper bound falls back through the same chain to the current epoch second, so a
        // request with no bounds searches from 0 up to now.
        val beforeSec: Long = timeRange?.get("endTime")?.jsonPrimitive?.doubleOrNull?.toLong()?.div(1000)
            ?: data["before"]?.jsonPrimitive?.doubleOrNull?.toLong()
            ?: data["end_time"]?.jsonPrimitive?.doubleOrNull?.toLong()
            ?: (System.currentTimeMillis() / 1000)

        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_RECORDINGS_REQ",
            "channelId=$channelId requestSourceToken=$requestSourceToken after=$afterSec before=$beforeSec")

        // requestSourceToken may be null when neither sourceToken nor channel_id was sent. It is
        // passed through unchanged.
        val recordings = PlaybackService.findRecordings(channelId, afterSec, beforeSec, requestSourceToken)

        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_RECORDINGS_OK",
            "channelId=$channelId count=${recordings.size}")

        return CommandDispatcher.successResponse(buildJsonObject {
            putJsonArray("recordingFiles") {
                recordings.forEach { add(it) }
            }
        })
    }

    // seek (optional): offset in seconds added to the token's startSec.
    private fun selectRecord(data: JsonObject): JsonObject {
        // A missing token returns E0007. A token that is present but not a JSON primitive makes
        // jsonPrimitive throw instead of returning an error response.
        val token = data["token"]?.jsonPrimitive?.content
            ?: return CommandDispatcher.errorResponse("E0007", "Missing token")
        val seekSec: Long = data["seek"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: 0L
        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "SELECT_RECORD_REQ",
            "token=$token seek=${seekSec}s")

        val parsed = PlaybackService.parseToken(token)
            ?: return CommandDispatcher.errorResponse("E0007", "Invalid recording token: $token")

        // Example: a token starting at 1000 with seek=30 streams from 1030. No range check against
        // endSec or against negative seeks is applied here.
        val adjustedStartSec = parsed.startSec + seekSec
        val slug = PlaybackService.channelToSlug(parsed.channelId)
            ?: return CommandDispatcher.errorResponse("E0013", "Camera not found for channelId=${parsed.channelId}")
        val vodUrl = PlaybackService.vodUrl(slug, adjustedStartSec, parsed.endSec)

        // The rate is reused from the channel's existing anchor, so a scale set earlier carries
        // over to a newly selected recording. A channel with no anchor gets 1.0.
        val rate = currentRate(parsed.channelId)
        // A non-null errJson is returned as-is, and in that case neither map is touched.
        return runBlocking {
            val errJson = PlaybackService.selectRecordStream(vodUrl, rate)
            if (errJson != null) errJson
            else {
                // This order matters: onPlaybackStarted writes an anchor at the token start with
                // rate 1.0, and the next line overwrites it with the seek-adjusted start and the
                // carried-over rate. Swapping the two lines would leave the unadjusted anchor in
                // place.
                onPlaybackStarted(parsed.channelId, token)
                setPlayPos(parsed.channelId, slug, adjustedStartSec, parsed.endSec, rate)
                AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "SELECT_RECORD_OK",
                    "token=$token adjustedStart=$adjustedStartSec vodUrl=$vodUrl")
                CommandDispatcher.successResponse(buildJsonObject {
                    put("vodUrl", vodUrl)
                    put("token", token)
                })
            }
        }
    }

    // Handles the play / seek / pause / scale actions for the current playback session.
    private fun controlRecord(data: JsonObject): JsonObject {
        val action = data["action"]?.jsonPrimitive?.content ?: ""
        val seekSec: Long = data["seek"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: 0L
        // Without channel_id, the first key in ConcurrentHashMap iteration order is used, and that
        // order is not defined. With no active tokens at all, channelId is "", which matches no
        // entry.
        val channelId = data["channel_id"]?.jsonPrimitive?.content
            ?: activePlaybackTokens.keys.firstOrNull()
            ?: ""
        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_RECORD_REQ",
            "channelId=$channelId action=$action seek=$seekSec")

        // ── "play" = resume playback ──
        if (action == "play") {
            val st = playPos[channelId]
            // Only a paused anchor triggers a resume. Its startSec already holds the position
            // frozen by the pause branch.
            if (st?.paused == true) {
                val vodUrl = PlaybackService.vodUrl(st.slug, st.startSec, st.endSec)
                val ok = runBlocking { PlaybackService.controlResumeOk(vodUrl, st.rate) }
                if (!ok) return CommandDispatcher.errorResponse("E0011", "No active playback peer to resume")
                // Clears paused and restarts the wall clock from the frozen position, so
                // currentMediaSec counts forward again from there.
                setPlayPos(channelId, st.slug, st.startSec, st.endSec, st.rate)   // resume: wallStart=now, paused=false
                AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_RESUME_OK",
                    "channelId=$channelId pos=${st.startSec} rate=${st.rate}x vodUrl=$vodUrl")
                return CommandDispatcher.successResponse(buildJsonObject { put("status", "playing") })
            }
            // If already streaming, report playing.
            return if (activePlaybackTokens.containsKey(channelId)) {
                AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_PLAY_OK",
                    "channelId=$channelId already streaming")
                CommandDispatcher.successResponse(buildJsonObject { put("status", "playing") })
            } else {
                AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_PLAY_NO_STREAM",
                    "channelId=$channelId no active playback session")
                CommandDispatcher.errorResponse("E0003", "No active playback session")
            }
        }

        // ── "seek" — re-point the SAME peer to a new range URL ──
        if (action == "seek") {
            // A token in the request overrides the stored one. Seeks are relative to the token's
            // own startSec, not to the current position: with token start 1000, seek=60 always
            // targets 1060, whatever seeks came before.
            val token = data["token"]?.jsonPrimitive?.content
                ?: activePlaybackTokens[channelId]
            if (token != null) {
                val parsed = PlaybackService.parseToken(token)
                    ?: return CommandDispatcher.errorResponse("E0007", "Invalid token")
                val slug = PlaybackService.channelToSlug(parsed.channelId)
                    ?: return CommandDispatcher.errorResponse("E0013", "Camera not found")
                val adjustedStart = parsed.startSec + seekSec
                val newVodUrl = PlaybackService.vodUrl(slug, adjustedStart, parsed.endSec)
                // The rate comes from the anchor under the token's channel id, which may differ
                // from the channelId resolved above.
                val rate = currentRate(parsed.channelId)
                AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_SEEK",
                    "channelId=${parsed.channelId} seekSec=$seekSec adjustedStart=$adjustedStart rate=${rate}x vodUrl=$newVodUrl")
                val ok = runBlocking { PlaybackService.controlSeekOk(newVodUrl, rate) }
                if (!ok) return CommandDispatcher.errorResponse("E0011", "No active playback peer to seek")
                // The new anchor has paused=false, so seeking while paused leaves the state
                // reported as playing. activePlaybackTokens is not updated.
                setPlayPos(parsed.channelId, slug, adjustedStart, parsed.endSec, rate)   // re-anchor
                return CommandDispatcher.successResponse(buildJsonObject {
                    put("status", "seeking")
                })
            }
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_SEEK_NO_TOKEN",
                "channelId=$channelId seek=${seekSec} no token and no active session")
            return CommandDispatcher.errorResponse("E0007", "No active playback session for seek")
        }

        // ── "pause" — pause the current playback peer ──
        if (action == "pause") {
            val st = playPos[channelId]
            if (st == null) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_PAUSE_NO_SESSION",
                    "channelId=$channelId no active playback session")
                return CommandDispatcher.errorResponse("E0003", "No active playback session")
            }
            // A repeated pause succeeds without calling the service.
            if (st.paused) return CommandDispatcher.successResponse(buildJsonObject { put("status", "paused") })
            // The estimate is taken before the service call, so the frozen position is the one
            // from when the command arrived.
            val pos = currentMediaSec(channelId) ?: st.startSec
            val ok = runBlocking { PlaybackService.controlPauseOk() }
            if (!ok) return CommandDispatcher.errorResponse("E0011", "No active playback peer to pause")
            // Freeze the estimated media position and record the pause time.
            playPos[channelId] = PlayPos(st.slug, pos, st.endSec, System.currentTimeMillis(), st.rate, paused = true)
            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_PAUSE_OK", "channelId=$channelId pos=$pos rate=${st.rate}x")
            return CommandDispatcher.successResponse(buildJsonObject { put("status", "paused") })
        }

        // ── "scale" — re-point to a new re-anchored vod URL at the current media position ──
        if (action == "scale") {
            // Values below 1.0 and non-numeric values fall back to 1.0. For example, 0.5 becomes
            // 1.0 and 4 stays 4.0.
            val scale: Double = data["scale"]?.jsonPrimitive?.doubleOrNull?.takeIf { it >= 1.0 } ?: 1.0
            val st = playPos[channelId]
            if (st == null) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_SCALE_NO_SESSION",
                    "channelId=$channelId scale=${scale} — no active playback session")
                return CommandDispatcher.errorResponse("E0003", "No active playback session")
            }
            // For a paused anchor this is the frozen position, and setPlayPos below also clears
            // the paused flag.
            val pos = currentMediaSec(channelId) ?: st.startSec
            val newVodUrl = PlaybackService.vodUrl(st.slug, pos, st.endSec)
            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_SCALE",
                "channelId=$channelId scale=${scale}x pos=$pos vodUrl=$newVodUrl")
            val ok = runBlocking { PlaybackService.controlScaleOk(newVodUrl, scale) }
            if (!ok) return CommandDispatcher.errorResponse("E0011", "No active playback peer to scale")
            // Re-anchors at the estimated position so that later estimates advance at the new rate
            // from there.
            setPlayPos(channelId, st.slug, pos, st.endSec, scale)   // re-anchor at new rate
            return CommandDispatcher.successResponse(buildJsonObject { put("scale", scale) })
        }

        AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CONTROL_UNKNOWN", "channelId=$channelId action=$action")
        return CommandDispatcher.errorResponse("E0008", "Unknown action: $action")
    }

    fun cleanupPlaybackStream(channelId: String) {
        // Returns early when the channel has no token, and then leaves any anchor for that channel
        // in place.
        if (activePlaybackTokens.remove(channelId) == null) return
        playPos.remove(channelId)
        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "CLEANUP_STREAM", "channelId=$channelId")
        // cleanupStream takes no channel argument. It runs only after both maps have been cleared
        // for this channel.
        runBlocking { PlaybackService.cleanupStream() }
    }
}
