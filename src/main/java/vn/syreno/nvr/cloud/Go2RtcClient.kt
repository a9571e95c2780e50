package vn.syreno.nvr.cloud

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import vn.syreno.nvr.services.PlaybackStreamer
import vn.syreno.nvr.utils.AppLogger

/**
 * Thin HTTP client for go2rtc's runtime control API on localhost.
 *
 * go2rtc API used here:
 *   GET  /api/streams                         -> lists
 *   DELETE /api/streams?src=X                 -> removes
 */
object Go2RtcClient {

    private const val BASE = "http://127.0.0.1:1984"
    internal val http = HttpClient(CIO) {
        engine { requestTimeout = 5000 }
    }

    /**
     * Register a stream source with go2rtc.
     *
     * Returns true when registration succeeded within [timeoutMs],
     * false otherwise.
     */
    suspend fun registerStreamSync(name: String, src: String, timeoutMs: Long = 5000): Boolean {
        val encodedSrc = URLEncoder.encode(src, Charsets.UTF_8)
        val encodedName = URLEncoder.encode(name, Charsets.UTF_8)
        val ok = withTimeoutOrNull(timeoutMs) {
            try {
                http.put("$BASE/api/streams?src=$encodedSrc&name=$encodedName").status.isSuccess()
            } catch (e: Exception) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "GO2RTC", "REGISTER_FAIL", "name=$name ${e.message ?: ""}")
                false
            }
        } ?: false
        AppLogger.info(AppLogger.Module.SYSTEM, "GO2RTC", "REGISTER", "name=$name ok=$ok")
        return ok
    }

    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Set of stream names in go2rtc that have at least one producer.
     * Returns an empty set when the request or parsing fails.
     *
     * Parse shape: { "<name>": { "producers": [ ... ], ... } }
     */
    suspend fun liveStreamNames(): Set<String> = try {
        val resp = http.get("$BASE/api/streams")
        if (!resp.status.isSuccess()) {
            emptySet()
        } else {
            val body = resp.bodyAsText()
            val root = lenientJson.parseToJsonElement(body).jsonObject
            root
                .filterValues { state ->
                    val producers = state.jsonObject["producers"]?.jsonArray
                    !producers.isNullOrEmpty()
                }
                .keys
        }
    } catch (e: Exception) {
        AppLogger.warn(AppLogger.Module.SYSTEM, "GO2RTC", "LIST_FAIL", e.message ?: "")
        emptySet()
    }

    /**
     * Register a recording file with go2rtc as an ffmpeg source.
     *
     * @param name     stream name to register.
     * @param filePath path to the recording file; a /app/media/recordings
     *                 prefix is mapped to /media/frigate/recordings.
     */
    suspend fun registerFfmpegStream(name: String, filePath: String, timeoutMs: Long = 5000): Boolean {
        // Replace Go2RTC container mount path with Frigate container mount path
        // Go2RTC: /app/media/recordings/...
        // Frigate: /media/frigate/recordings/...
        val frigateFilePath = filePath.replace("/app/media/recordings", "/media/frigate/recordings")
        val src = "ffmpeg:$frigateFilePath#video=h264"
        val encodedName = URLEncoder.encode(name, Charsets.UTF_8)
        val encodedSrc = URLEncoder.encode(src, Charsets.UTF_8)
        val ok = withTimeoutOrNull(timeoutMs) {
            try {
                http.put("$BASE/api/streams?src=$encodedSrc&name=$encodedName").status.isSuccess()
            } catch (e: Exception) {
                AppLogger.warn(
                    AppLogger.Module.SYSTEM,
                    "GO2RTC",
                    "FFMPEG_REGISTER_FAIL",
                    "name=$name file=$filePath ${e.message ?: ""}"
                )
                false
            }
        } ?: false
        AppLogger.info(AppLogger.Module.SYSTEM, "GO2RTC", "FFMPEG_REGISTER", "name=$name file=$filePath ok=$ok")
        return ok
    }

    /**
     * Register an HLS stream as a go2rtc source.
     *
     * Any existing stream with this name is deleted first, a PlaybackStreamer
     * worker is started for [hlsUrl], and go2rtc is pointed at the backend's
     * playback-ts proxy for [name] through an ffmpeg source.
     *
     * Returns true when the registration succeeded; on failure the
     * PlaybackStreamer worker is stopped again.
     */
    suspend fun registerHlsStream(name: String, hlsUrl: String, timeoutMs: Long = 15000): Boolean {
        deleteStream(name)

        // Stop any existing PlaybackStreamer worker for this name
        PlaybackStreamer.stop(name)
        
        // Start the PlaybackStreamer worker for this HLS source
        val started = PlaybackStreamer.start(name, hlsUrl)
        if (!started) {
            AppLogger.warn(
                AppLogger.Module.SYSTEM,
                "GO2RTC",
                "HLS_REGISTER_NO_FFMPEG",
                "name=$name PlaybackStreamer.start failed"
            )
            return false
        }

        // Give ffmpeg a short bootstrap time before go2rtc source fetches the proxy.
        delay(800)

        // go2rtc ffmpeg source reads from the fixed ts proxy
        val proxyUrl = "http://172.19.0.1:3000/internal/playback-ts/$name"
        
        // Video is passed through without re-encoding
        val src = "ffmpeg:$proxyUrl#video=copy"
        
        val encodedName = URLEncoder.encode(name, Charsets.UTF_8)
        val encodedSrc = URLEncoder.encode(src, Charsets.UTF_8)

        val ok = withTimeoutOrNull(timeoutMs) {
            try {
                http.put("$BASE/api/streams?src=$encodedSrc&name=$encodedName").status.isSuccess()
            } catch (e: Exception) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "GO2RTC", "HLS_REGISTER_FAIL", "name=$name ${e.message ?: ""}")
                false
            }
        } ?: false
        
        AppLogger.info(
            AppLogger.Module.SYSTEM,
            "GO2RTC",
            "HLS_REGISTER",
            "name=$name ok=$ok src=$src hlsUrl=$hlsUrl"
        )
        if (!ok) {
            PlaybackStreamer.stop(name)
        }
        return ok
    }

    /** Best-effort removal; failures are ignored. */
    suspend fun deleteStream(name: String) {
        val encodedName = URLEncoder.encode(name, Charsets.UTF_8)
        try {
            http.delete("$BASE/api/streams?src=$encodedName")
        } catch (_: Exception) {
            // non-fatal
        }
    }

    /** Remove a playback stream from go2rtc and stop its PlaybackStreamer worker. */
    suspend fun deletePlaybackStream(name: String) {
        AppLogger.info(AppLogger.Module.SYSTEM, "GO2RTC", "PLAYBACK_DELETE", "stream=$name")
        deleteStream(name)
        // Stop the PlaybackStreamer worker for this stream
        PlaybackStreamer.stop(name)
    }
}
