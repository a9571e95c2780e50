package vn.syreno.nvr.services

import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.cloud.PlaybackPeerManager
import vn.syreno.nvr.utils.AppLogger

/**
 * PlaybackService — locates MP4 recordings under /app/media/recordings and builds
 * playback tokens, stream names and VOD URLs.
 *
 * Recording token format: {channelId}:{startSec}:{endSec}
 * Playback stream name:   playback_{channelId}_{startSec}
 */
object PlaybackService {

    private const val RECORDINGS_ROOT = "/app/media/recordings"

    data class RecordingToken(
        val channelId: String,
        val startSec: Long,
        val endSec: Long
    )

    /** Build "recordingToken" string from channelId + startSec + endSec */
    fun buildToken(channelId: String, startSec: Long, endSec: Long): String {
        /**
         * channelId must not contain ':', or parseToken splits it apart.
         */
        return "$channelId:$startSec:$endSec"
    }

    /**
     * Parse "recordingToken" string → channelId + startSec + endSec
     */
    fun parseToken(token: String): RecordingToken? {
        // Parts after the third are ignored. buildToken output parses back only when channelId
        // contains no ':'.
        val parts = token.split(":")
        if (parts.size < 3) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "TOKEN_PARSE_FAIL", "token='$token' expected format channelId:startSec:endSec")
            return null
        }
        return try {
            RecordingToken(
                channelId = parts[0],
                startSec = parts[1].toLong(),
                endSec = parts[2].toLong()
            )
        } catch (e: NumberFormatException) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "TOKEN_PARSE_NUM_FAIL", "token='$token' err=${e.message}")
            null
        }
    }

    /** Build playback stream name — uses startSec for uniqueness.
     *  Format: playback_{channelId}_{startSec} */
    fun playbackStreamName(channelId: String, startSec: Long): String {
        // startSec keeps the stream names of different sessions on one channel distinct.
        return "playback_${channelId}_$startSec"
    }

    /** Build VOD URL for playback — serve MP4 recording segments as HLS.
     *  Format: http://127.0.0.1:5000/vod/{slug}/start/{startSec}/end/{endSec}/index.m3u8 */
    fun vodUrl(slug: String, startSec: Long, endSec: Long): String {
        return "http://127.0.0.1:5000/vod/$slug/start/$startSec/end/$endSec/index.m3u8"
    }

    // ── Playback peer control ─────────────────────────────────────────────────
    // Re-point / pause / stop the dc-bridge playback peer (PlaybackPeerManager).

    /** Switch the active playback peer to vodUrl. Returns null on success, else an error response. */
    suspend fun selectRecordStream(vodUrl: String, rate: Double): JsonObject? =
        if (PlaybackPeerManager.swapSource(vodUrl, rate)) null
        else CommandDispatcher.errorResponse("E0011", "No active playback peer to switch — open a PLAYBACK session first")

    /**
     * Resume, seek and scale all re-point the peer with a new URL and rate. selectRecordStream
     * treats a false result from swapSource as having no active peer.
     */
    suspend fun controlResumeOk(vodUrl: String, rate: Double): Boolean = PlaybackPeerManager.swapSource(vodUrl, rate)

    suspend fun controlSeekOk(vodUrl: String, rate: Double): Boolean = PlaybackPeerManager.swapSource(vodUrl, rate)

    suspend fun controlScaleOk(vodUrl: String, scale: Double): Boolean = PlaybackPeerManager.swapSource(vodUrl, scale)

    suspend fun controlPauseOk(): Boolean = PlaybackPeerManager.pause()

    suspend fun cleanupStream() = PlaybackPeerManager.stop()

    /** Resolve channelId → slug via DB lookup. Returns null if not found. */
    fun channelToSlug(channelId: String): String? {
        // A DB error and a missing camera both return null, so callers cannot tell them apart.
        return try {
            transaction {
                val row = vn.syreno.nvr.models.Cameras.selectAll()
                    .where { vn.syreno.nvr.models.Cameras.channelId eq channelId }.firstOrNull()
                row?.get(vn.syreno.nvr.models.Cameras.slug)
            }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CHANNEL_TO_SLUG_FAIL", "channelId=$channelId err=${e.message}")
            null
        }
    }

    /** Resolve sourceToken (main or sub) → channelId via DB.
     *  Returns null if no matching camera is found. */
    fun sourceTokenToChannelId(sourceToken: String): String? {
        return try {
            transaction {
                val row = vn.syreno.nvr.models.Cameras.selectAll()
                    .where { (vn.syreno.nvr.models.Cameras.mainToken eq sourceToken) or (vn.syreno.nvr.models.Cameras.subToken eq sourceToken) }
                    .firstOrNull()
                row?.get(vn.syreno.nvr.models.Cameras.channelId)
            }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "SOURCE_TOKEN_LOOKUP_FAIL", "sourceToken=$sourceToken err=${e.message}")
            null
        }
    }

    /** Build recording tokens from cameras DB.
     *  For each camera: main stream → Active recording job, sub stream → Idle recording job. */
    fun listRecordingJobs(): List<RecordingJob> {
        return try {
            transaction {
                vn.syreno.nvr.models.Cameras.selectAll().mapNotNull { row ->
                    val chId = row[vn.syreno.nvr.models.Cameras.channelId] ?: return@mapNotNull null
                    val main = row[vn.syreno.nvr.models.Cameras.mainToken]?.takeIf { it.isNotBlank() }
                    val sub  = row[vn.syreno.nvr.models.Cameras.subToken]?.takeIf { it.isNotBlank() }
                    // Each row produces zero to two jobs. flatten merges them into one list.
                    buildList<RecordingJob> {
                        // The suffix 01 or 02 is appended directly, so channel "5" yields
                        // "RecordingJob_501" and "RecordingJob_502".
                        if (main != null) add(RecordingJob("RecordingJob_${chId}01", "Active", main))
                        if (sub != null)  add(RecordingJob("RecordingJob_${chId}02", "Idle",   sub))
                    }
                }.flatten()
            }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "RECORDING_JOBS_FAIL", e.message ?: "")
            emptyList()
        }
    }

    data class RecordingJob(val jobToken: String, val mode: String, val profileToken: String)

    // ── Calendar ──────────────────────────────────────────────────────────────
    // Scan /app/media/recordings/{date}/{hour}/{slug}/ for available MP4 segments.
    // Returns dates with at least one recording for the given channel (or any channel if null).
    // Converts UTC dates to local dates using the provided timezone offset (ms from UTC).
    // When startMs/endMs are set, skips hours that don't overlap the search range.

    fun getCalendar(channelId: String?, offsetMs: Long = defaultOffsetMs(), startMs: Long = 0, endMs: Long = 0): List<String> {
        return try {
            val slug = if (channelId != null) {
                // This return leaves getCalendar. An unknown channel yields an empty calendar,
                // never the all-camera scan.
                channelToSlug(channelId) ?: run {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CALENDAR_NO_SLUG", "channelId=$channelId not found in DB — returning empty calendar")
                    return emptyList()
                }
            } else null  // null = scan all cameras

            val root = File("/app/media/recordings")
            // A missing recordings root gives an empty result rather than an error.
            if (!root.exists()) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CALENDAR_NO_ROOT", "/app/media/recordings does not exist")
                return emptyList()
            }

            val dates = mutableSetOf<String>() // YYYY-MM-DD

            // Walk: recordings/{date}/{hour}/{slug}/*.mp4
            root.listFiles()?.filter { it.isDirectory && it.name.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }?.forEach { dateDir ->
                dateDir.listFiles()?.filter { it.isDirectory && it.name.matches(Regex("\\d{2}")) }?.forEach { hourDir ->
                    val hasRecording = if (slug == null) {
                        // Scan all cameras
                        hourDir.walkTopDown().any { it.extension == "mp4" }
                    } else {
                        // listFiles returns null when the slug folder is missing, which counts as
                        // no recording.
                        File(hourDir, slug).listFiles { f -> f.extension == "mp4" }?.isNotEmpty() ?: false
                    }
                    if (hasRecording) {
                        // Compute local date for this recording hour
                        val hourStartSec = mp4ToEpochSec(dateDir.name, hourDir.name, "00.00") ?: return@forEach
                        val hourMs = hourStartSec * 1000L
                        // Apply time range filter to avoid adding dates outside search range
                        if (startMs > 0 && hourMs + 3600_000L <= startMs) return@forEach // hour before range
                        if (endMs > 0 && hourMs > endMs) return@forEach                  // hour after range
                        // Each hour is assigned one local date, taken from its start. With a
                        // +05:30 offset, the 18:00 UTC hour covers local 23:30 to 00:30, but only
                        // the earlier date is added.
                        val localDateStr = localDate(hourMs, offsetMs)
                        dates.add(localDateStr)
                    }
                }
            }
            // ISO dates sort as text in the same order as in time.
            val result = dates.sorted().reversed() // newest first
            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "CALENDAR_OK", "channelId=$channelId slug=$slug offsetMs=$offsetMs dates=${result.size}")
            result
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "CALENDAR_FAIL", e.message ?: "")
            emptyList()
        }
    }

    /** Compute the device's current timezone offset from UTC in milliseconds */
    fun defaultOffsetMs(): Long = ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds * 1000L

    /** Convert epoch ms + offset ms → local date string "YYYY-MM-DD" */
    private fun localDate(epochMs: Long, offsetMs: Long): String =
        Instant.ofEpochMilli(epochMs + offsetMs)
            .atZone(java.time.ZoneOffset.UTC)
            .toLocalDate()
            .toString()

    // ── Find Recordings ───────────────────────────────────────────────────────
    // Finds MP4 segments within [afterSec, beforeSec] for the given channel.
    // Merges consecutive segments into sessions (gap > 120s starts a new session).
    // Token format: channelId:startSec:endSec

    fun findRecordings(channelId: String, afterSec: Long, beforeSec: Long, overrideSourceToken: String? = null): List<JsonObject> {
        // Single DB query for slug + mainToken
        data class CameraInfo(val slug: String, val mainToken: String)
        // An exception returns early from findRecordings. A missing row falls through to the ?:
        // branch.
        val cam = try {
            transaction {
                vn.syreno.nvr.models.Cameras.selectAll()
                    .where { vn.syreno.nvr.models.Cameras.channelId eq channelId }
                    .firstOrNull()?.let { CameraInfo(it[vn.syreno.nvr.models.Cameras.slug], it[vn.syreno.nvr.models.Cameras.mainToken]) }
            }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_DB_FAIL", "channelId=$channelId err=${e.message}")
            return emptyList()
        } ?: run {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_NO_SLUG", "channelId=$channelId not found in DB")
            return emptyList()
        }
        val slug = cam.slug
        // The override changes only the token reported in the output. The slug still comes from
        // channelId.
        val sourceToken = overrideSourceToken ?: cam.mainToken
        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_RECORDINGS_REQ", "channelId=$channelId slug=$slug after=$afterSec before=$beforeSec")

        return try {
            val root = File("/app/media/recordings")
            if (!root.exists()) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_RECORDINGS_NO_ROOT", "/app/media/recordings missing")
                return emptyList()
            }

            // Walk: recordings/{date}/{hour}/{slug}/*.mp4
            // Each segment: startSec to mp4 file
            val segments = mutableListOf<Pair<Long, File>>()

            root.listFiles()?.filter { it.isDirectory && it.name.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
                ?.sortedBy { it.name }
                ?.forEach { dateDir ->
                    dateDir.listFiles()?.filter { it.isDirectory && it.name.matches(Regex("\\d{2}")) }
                        ?.sortedBy { it.name }
                        ?.forEach { hourDir ->
                            val slugDir = File(hourDir, slug)
                            if (!slugDir.exists()) return@forEach
                            slugDir.listFiles { f -> f.extension == "mp4" }
                                ?.sortedBy { it.nameWithoutExtension }
                                ?.forEach { mp4 ->
                                    val startSec = mp4ToEpochSec(dateDir.name, hourDir.name, mp4.nameWithoutExtension)
                                        ?: return@forEach
                                    // Only a segment's start has to fall in the inclusive range. A
                                    // segment that starts before afterSec is left out even if it
                                    // runs into the range.
                                    if (startSec in afterSec..beforeSec) {
                                        segments.add(Pair(startSec, mp4))
                                    }
                                }
                        }
                }

            if (segments.isEmpty()) {
                AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_RECORDINGS_EMPTY", "channelId=$channelId slug=$slug no segments found")
                return emptyList()
            }

            // Group segments into sessions (gap > 120s = new session)
            // Consecutive recordings without gaps form one contiguous session.
            val GAP_THRESHOLD_SEC = 120L
            // Grouping depends on this epoch order. The directory sorts above order only by name
            // within each level.
            val sorted = segments.sortedBy { it.first }
            val sessions = mutableListOf<List<Pair<Long, File>>>()
            var current = mutableListOf<Pair<Long, File>>()
            // -1 means no previous segment yet, so the first segment never starts a new session.
            var prevEnd = -1L

            sorted.forEach { seg ->
                if (prevEnd >= 0 && seg.first - prevEnd > GAP_THRESHOLD_SEC) {
                    // A copy is stored because current is cleared and reused for the next session.
                    if (current.isNotEmpty()) sessions.add(current.toList())
                    current.clear()
                }
                current.add(seg)
                prevEnd = seg.first
            }
            if (current.isNotEmpty()) sessions.add(current.toList())

            // Convert each session to a single JsonObject
            val result = sessions.map { group ->
                val gFirstSec = group.first().first
                // The session end is the last segment's start plus 15 s. Segments at 1000 and 1015
                // give the token "ch:1000:1030" and a duration of 30000 ms.
                val gLastSec  = group.last().first + 15
                buildJsonObject {
                    put("token", buildToken(channelId, gFirstSec, gLastSec))
                    put("channel_id", channelId)
                    put("sourceToken", sourceToken)
                    put("profileToken", sourceToken)
                    put("earliestRecording", gFirstSec * 1000L)
                    put("latestRecording", gLastSec * 1000L)
                    put("startTime", gFirstSec * 1000L)
                    put("endTime", gLastSec * 1000L)
                    put("start_time", gFirstSec * 1000L)
                    put("end_time", gLastSec * 1000L)
                    put("duration", (gLastSec - gFirstSec) * 1000L)
                    // This points at the session's first segment, or at the nearest earlier file
                    // in its hour. It is empty when neither exists.
                    put("pathFile", findMp4PathBySlug(slug, gFirstSec) ?: "")
                }
            }

            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_RECORDINGS_OK", "channelId=$channelId slug=$slug segments=${segments.size} sessions=${result.size}")
            result
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_RECORDINGS_FAIL", "channelId=$channelId slug=$slug err=${e.message}")
            emptyList()
        }
    }

    /** Parse mp4 date+hour dir structure to epoch seconds.
     *  minuteSecond = e.g. "38.18" → minute=38, second=18 → "{date} {hour}:38:18" */
    private val dateFmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun mp4ToEpochSec(date: String, hour: String, minuteSecond: String): Long? {
        return try {
            val parts = minuteSecond.split(".")
            // A name must hold exactly one dot, so other files in the folder are skipped.
            if (parts.size != 2) return null
            // Padding lets unpadded names like "5.3" parse as 05:03. Out-of-range fields such as
            // 61 fail the parse and give null.
            val minute = parts[0].padStart(2, '0')
            val second = parts[1].padStart(2, '0')
            val local = java.time.LocalDateTime.parse("$date $hour:$minute:$second", dateFmt)
            // Directory date and hour are read as UTC wall time. findMp4PathBySlug builds paths in
            // UTC as well, so both directions agree. A name like "38.18" under 2024-01-05/13 gives
            // the epoch of 13:38:18 UTC.
            local.toEpochSecond(java.time.ZoneOffset.UTC)
        } catch (_: Exception) { null }
    }

    // ── File Resolution ───────────────────────────────────────────────────────
    // Layout: /app/media/recordings/{date}/{hour}/{slug}/{minute}.{second}.mp4

    /** Find MP4 path by channelId — resolves slug via DB lookup first.
     *  Returns null if channelId is not found in the database. */
    fun findMp4Path(channelId: String, startSec: Long): String? {
        val slug = channelToSlug(channelId) ?: run {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_MP4_NO_SLUG", "channelId=$channelId")
            return null
        }
        return findMp4PathBySlug(slug, startSec)
    }

    /** Find MP4 path directly by slug and epoch startSec.
     *
     *  Method:
     *    1. Compute date, hour, minute, second from startSec
     *    2. Try exact file: {hour}/{slug}/{minute}.{second}.mp4
     *    3. If miss → scan directory for nearest preceding mp4
     *    4. Return absolute path of best match, or null */
    fun findMp4PathBySlug(slug: String, startSec: Long): String? {
        // UTC matches the directory layout read by mp4ToEpochSec.
        val inst    = Instant.ofEpochSecond(startSec).atZone(java.time.ZoneOffset.UTC)
        val date    = "${inst.year}-${inst.monthValue.toString().padStart(2, '0')}-${inst.dayOfMonth.toString().padStart(2, '0')}"
        val hour    = inst.hour.toString().padStart(2, '0')
        val minute  = inst.minute.toString().padStart(2, '0')
        val second  = inst.second.toString().padStart(2, '0')

        AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_MP4_ATTEMPT",
            "slug=$slug date=$date hour=$hour target=$minute.$second.mp4")

        // ── Method A: exact file ──────────────────────────────────────────────────
        val exactFile = File("/app/media/recordings/$date/$hour/$slug/$minute.$second.mp4")
        if (exactFile.exists()) {
            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_MP4_EXACT", exactFile.absolutePath)
            return exactFile.absolutePath
        }

        // ── Method B: nearest preceding file (fallback) ──────────────────────────
        val dir = File("/app/media/recordings/$date/$hour/$slug")
        if (!dir.exists()) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_MP4_DIR_MISSING", "dir=${dir.absolutePath}")
            return null
        }

        // Find closest preceding file by time (file names are MM.SS)
        val targetSec = inst.minute * 60 + inst.second
        // Only files in the target's own hour directory are compared, as seconds into the hour.
        // Target 38.18 (2298) with files 37.50 (2270), 38.05 (2285) and 39.00 gives 38.05. Files
        // after the target are ignored, and no earlier hour is searched.
        val nearest = dir.listFiles { f -> f.extension == "mp4" }
            ?.mapNotNull { f ->
                val parts = f.nameWithoutExtension.split(".")
                if (parts.size != 2) return@mapNotNull null
                val m = parts[0].toIntOrNull() ?: return@mapNotNull null
                val s = parts[1].toIntOrNull() ?: return@mapNotNull null
                val fileSec = m * 60 + s
                // A difference of 0 is still possible here: unpadded names such as "5.3.mp4" miss
                // the exact path but parse to the same second.
                if (targetSec - fileSec >= 0) Pair(f, targetSec - fileSec) else null
            }?.minByOrNull { it.second }
            ?.first

        if (nearest != null) {
            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_MP4_NEAREST", nearest.absolutePath)
            return nearest.absolutePath
        }

        AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "FIND_MP4_NOT_FOUND",
            "slug=$slug date=$date hour=$hour nearestOfTarget=$minute.$second")
        return null
    }
}
