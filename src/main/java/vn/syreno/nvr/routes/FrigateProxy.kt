/*
 * Serves Ktor routes in front of a Frigate server and its go2rtc companion. One route asks
 * go2rtc's streams API for a stream's video codec. Another registers an H.264 transcode of a
 * stream as a live fallback. A third lists the local days that have recorded video on disk.
 * Remaining go2rtc and Frigate paths go to proxy handlers. Outbound calls share one CIO client,
 * and the go2rtc host is taken from frigateUrl.
 */
package vn.syreno.nvr.routes

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import vn.syreno.nvr.cloud.Go2RtcClient
import java.io.File
import java.net.URI
import java.net.URLEncoder

/**
 * Shared outbound client; expectSuccess false makes non-2xx responses return normally, so callers
 * check the status themselves.
 */
val proxyClient = HttpClient(CIO) {
    expectSuccess = false
    engine {
        // Zero turns off the overall request timeout and the socket timeout is effectively
        // unbounded, so long-running streamed responses are not cut; only connecting is limited to
        // 10 seconds.
        requestTimeout = 0
        endpoint {
            connectTimeout = 10_000
            socketTimeout = Long.MAX_VALUE
        }
    }
}

internal fun sanitizeRtspCredentials(raw: String): String =
    Regex("""rtsp://[^\s"]+@([^/:@\s"]+)(:\d+)?[^\s"]*""")
        .replace(raw) { m -> "rtsp://***:***@${m.groupValues[1]}${m.groupValues[2]}" }

/**
 * An existing DRM render node is taken as VAAPI support; it is checked once, on first use.
 */
private val hasVaapi: Boolean by lazy { File("/dev/dri/renderD128").exists() }

// A go2rtc stream name must not carry source-spec delimiters (scheme, path or #options).
private fun isPlainStreamName(name: String): Boolean =
    name.isNotBlank() && name.none { it == '#' || it == ':' || it == '/' || it == '\\' || it.isWhitespace() }

/**
 * Falls back to local port 5000 when FRIGATE_URL is unset.
 */
val frigateUrl: String = System.getenv("FRIGATE_URL") ?: "http://127.0.0.1:5000"

/**
 * Returns "h265", "h264", "other", or null on a non-2xx status, missing producers or medias, no
 * video media, or any exception.
 */
suspend fun probeStreamCodec(slug: String): String? {
    // go2rtc is reached on the Frigate host at port 1984.
    val frigateHost = URI(frigateUrl).host ?: "localhost"
    return try {
        val url = "http://$frigateHost:1984/api/streams?src=${URLEncoder.encode(slug, "UTF-8")}"
        val resp = proxyClient.prepareGet { url(url) }.execute()
        if (!resp.status.isSuccess()) return null
        val body = resp.bodyAsText()
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val root = json.parseToJsonElement(body).jsonObject
        // Only the first producer's medias are inspected.
        val medias = root["producers"]?.jsonArray?.firstOrNull()?.jsonObject?.get("medias")?.jsonArray
            ?: return null
        // First media entry describing the video track
        val videoMedia = medias.map { it.jsonPrimitive.content }
            .firstOrNull { it.startsWith("video", ignoreCase = true) } ?: return null
        // H265 is tested first, so a media line naming both codecs reports "h265".
        when {
            Regex("H265|HEVC", RegexOption.IGNORE_CASE).containsMatchIn(videoMedia) -> "h265"
            Regex("H264|AVC", RegexOption.IGNORE_CASE).containsMatchIn(videoMedia) -> "h264"
            else -> "other"
        }
    } catch (e: Exception) { null }
}

fun Route.frigateProxyRouting() {
    get("/api/frigate/stream-codec/{slug}") {
        // A missing slug gets a bare 400.
        val slug = call.parameters["slug"] ?: return@get call.respond(HttpStatusCode.BadRequest)
        val codec = probeStreamCodec(slug)
        if (codec != null) {
            call.respond(mapOf("codec" to codec))
        } else {
            call.response.status(HttpStatusCode.BadGateway)
            call.respond(mapOf("error" to "probe_failed"))
        }
    }

    get("/api/frigate/live-fallback/{slug}") {
        val slug = call.parameters["slug"] ?: return@get call.respond(HttpStatusCode.BadRequest)
        // Rejects names that could add a scheme, path or options to the ffmpeg source built below.
        if (!isPlainStreamName(slug)) return@get call.respond(HttpStatusCode.BadRequest)
        val h264Name = "${slug}_h264"
        // For slug "front" with VAAPI this registers "ffmpeg:front#video=h264#hardware" under the
        // name "front_h264".
        val src = if (hasVaapi) "ffmpeg:$slug#video=h264#hardware"
                  else          "ffmpeg:$slug#video=h264"
        val ok = Go2RtcClient.registerStreamSync(h264Name, src)
        if (ok) {
            call.respond(mapOf("stream" to h264Name))
        } else {
            call.application.environment.log.warn(
                "[LIVE_FALLBACK] could not register $h264Name (hw=$hasVaapi)"
            )
            call.response.status(HttpStatusCode.BadGateway)
            call.respond(mapOf("error" to "transcode_register_failed"))
        }
    }

    route("/api/frigate/go2rtc/{path...}") {
        handle(FrigateProxyGo2RtcHandler())
    }

    get("/api/frigate/api/recordings/summary") {
        // Accepts either query name; the value may list several cameras separated by commas.
        val camera = call.request.queryParameters["camera"] ?: call.request.queryParameters["cameras"]
        val recordingsDir = File("/app/media/recordings")
        
        val summaryMap = mutableMapOf<String, Boolean>()

        if (recordingsDir.exists() && recordingsDir.isDirectory) {
            val zoneId = java.time.ZoneId.systemDefault()
            val formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH")
            
            // Expects recordings/YYYY-MM-DD/HH/<camera>/ with entries inside; the hour directory
            // name must be two digits or parsing below fails.
            recordingsDir.listFiles()?.filter { it.isDirectory && it.name.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }?.forEach { dateDir ->
                val dateStr = dateDir.name
                dateDir.listFiles()?.filter { it.isDirectory }?.forEach { hourDir ->
                    val hourStr = hourDir.name
                    
                    var hasVideo = false
                    if (!camera.isNullOrBlank()) {
                        val camList = camera.split(",")
                        for (cam in camList) {
                            val camDir = File(hourDir, cam)
                            // A camera directory counts only when it holds at least one entry; the
                            // first match ends the search.
                            if (camDir.exists() && camDir.isDirectory && !camDir.list().isNullOrEmpty()) {
                                hasVideo = true
                                break
                            }
                        }
                    } else {
                        // With no camera filter, any non-empty subdirectory of the hour marks
                        // video.
                        hasVideo = hourDir.listFiles()?.any { it.isDirectory && !it.list().isNullOrEmpty() } == true
                    }
                    
                    if (hasVideo) {
                        try {
                            // Directory names are read as UTC hours and shifted to the server
                            // zone, so UTC hour 23 on a UTC+7 server lands on the next local day.
                            val utcDate = java.time.LocalDateTime.parse("$dateStr $hourStr", formatter)
                                .atZone(java.time.ZoneId.of("UTC"))
                            val localDate = utcDate.withZoneSameInstant(zoneId).toLocalDate()
                            summaryMap[localDate.toString()] = true
                        } catch (e: Exception) {
                            // An unparsable hour is logged and skipped without failing the
                            // response.
                            call.application.environment.log.warn("Error parsing date: $dateStr $hourStr", e)
                        }
                    }
                }
            }
        }
        
        // Only days with video appear, always mapped to true; a missing directory yields an empty
        // map.
        call.respond(summaryMap)
    }

    // Any other path under /api/frigate goes to the Frigate proxy handler.
    route("/api/frigate/{path...}") {
        handle(FrigateProxyFrigateHandler())
    }
}
