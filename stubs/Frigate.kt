// Stand-in for Frigate (its HTTP API and VOD behind nginx, 127.0.0.1:5000) and the go2rtc it runs
// (API on 127.0.0.1:1984), which can't run here. It answers only the requests nvr makes:
//   Frigate  GET  /api/stats                    uptime since start/restart; per config.yml camera camera_fps
//                                                (detect.fps, default 5; 0 for a camera with `enabled: false`)
//            GET  /api/version                  the version as text
//            POST /api/restart                  uptime from 0, go2rtc streams reloaded from config.yml
//            GET  /api/<camera>/latest.jpg?h=    a blank JPEG h pixels high (404 for a camera not in config.yml)
//            GET  /api/events/<id>/{snapshot.jpg,thumbnail.jpg,clip.mp4}  blanks, for ids of Frigate's
//                                                form <start epoch>-<suffix> (no event store here)
//            POST /api/export/<camera>/start/<s>/end/<e>  writes <camera>_<s>-<e>.mp4 into /app/media/exports
//                                                from the camera's recordings (through the VOD below)
//            GET  /vod/<camera>/start/<s>/end/<e>/index.m3u8 and its seg-<n>.ts: an HLS of the recordings
//                                                /app/media/recordings/<YYYY-MM-DD>/<HH>/<camera>/<MM>.<SS>.mp4 (UTC)
//                                                that overlap [s, e], each segment remuxed to MPEG-TS by ffmpeg
//   go2rtc   GET /api/streams[?src=]; PUT /api/streams?name=&src=; DELETE /api/streams?src=  streams in memory,
//                                                loaded from config.yml `go2rtc.streams`; the codec of a stream is
//                                                its source's #video=h264|h265, else H265 when the source names
//                                                h265/hevc, else H264
//            POST /api/webrtc?src=  an SDP offer -> an answer SDP, or 500 "codecs not matched" when the offer
//                                                lacks the stream's codec
// Cameras are read from config.yml (CONFIG_PATH, default config/config.yml) on each request.
// Images and videos are made with ffmpeg. Start: FrigateStub.start(configPath) / stop() in tests, or main();
// FrigateStub.record(camera, start, seconds) writes a blank recording segment as Frigate's recorder would.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.yaml.snakeyaml.Yaml

object FrigateStub {
    const val VERSION = "0.14.1-stub"
    val media = File("/app/media")
    /** Frigate's start time; /api/stats reports the uptime from it. */
    @Volatile var startedAt = System.currentTimeMillis()
    /** go2rtc streams: name -> sources. */
    val streams = ConcurrentHashMap<String, List<String>>()
    private var configPath = "config/config.yml"
    private var servers = emptyList<EmbeddedServer<*, *>>()

    fun start(configPath: String = System.getenv("CONFIG_PATH") ?: "config/config.yml") {
        this.configPath = configPath
        restart()
        servers = listOf(
            embeddedServer(Netty, port = 5000, host = "127.0.0.1") { routing { frigate() } },
            embeddedServer(Netty, port = 1984, host = "127.0.0.1") { routing { go2rtc() } },
        ).onEach { it.start(wait = false) }
    }

    fun stop() {
        servers.forEach { it.stop(100, 1000) }
        servers = emptyList()
    }

    /** As a Frigate restart: uptime from 0 and go2rtc's streams as config.yml has them. */
    fun restart() {
        startedAt = System.currentTimeMillis()
        streams.clear()
        ((config()["go2rtc"] as? Map<*, *>)?.get("streams") as? Map<*, *>)?.forEach { (name, src) ->
            streams[name.toString()] = (src as? List<*> ?: listOf(src)).map { it.toString() }
        }
    }

    /** Writes a blank recording segment where Frigate's recorder puts it; [start] is epoch seconds. */
    fun record(camera: String, start: Long, seconds: Int): File {
        val path = recordingTime.format(LocalDateTime.ofEpochSecond(start, 0, ZoneOffset.UTC)).split("/")
        val file = File(media, "recordings/${path[0]}/${path[1]}/$camera/${path[2]}.mp4")
        file.parentFile.mkdirs()
        ffmpeg("-f", "lavfi", "-i", "color=c=black:s=320x180:r=10:d=$seconds", "-c:v", "libx264",
            "-pix_fmt", "yuv420p", "-g", "10", "-y", file.path)
        return file
    }

    private val recordingTime = DateTimeFormatter.ofPattern("yyyy-MM-dd/HH/mm.ss")

    private fun config(): Map<*, *> =
        runCatching { Yaml().load<Map<*, *>>(File(configPath).readText()) }.getOrNull() ?: emptyMap<Any, Any>()

    private fun cameras(): Map<*, *> = config()["cameras"] as? Map<*, *> ?: emptyMap<Any, Any>()

    private fun ffmpeg(vararg args: String): ByteArray? {
        val p = ProcessBuilder("ffmpeg", "-v", "error", *args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.readBytes()
        return out.takeIf { p.waitFor() == 0 }
    }

    private suspend fun run(vararg args: String): ByteArray? = withContext(Dispatchers.IO) { ffmpeg(*args) }

    private suspend fun jpeg(w: Int, h: Int): ByteArray? =
        run("-f", "lavfi", "-i", "color=c=gray:s=${w / 2 * 2}x${h / 2 * 2}", "-frames:v", "1", "-f", "mjpeg", "pipe:1")

    private suspend fun ApplicationCall.json(status: HttpStatusCode, body: JsonObject) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private suspend fun ApplicationCall.fail(status: HttpStatusCode, message: String) =
        json(status, buildJsonObject { put("success", false); put("message", message) })

    /** The camera's recordings that overlap [start, end], with their lengths, oldest first. */
    private suspend fun segments(camera: String, start: Double, end: Double) = withContext(Dispatchers.IO) {
        File(media, "recordings").walk().maxDepth(4).filter { it.isFile && it.parentFile.name == camera }.mapNotNull { f ->
            val hour = f.parentFile.parentFile
            runCatching {
                f to LocalDateTime.parse("${hour.parentFile.name}/${hour.name}/${f.nameWithoutExtension}", recordingTime)
                    .toEpochSecond(ZoneOffset.UTC)
            }.getOrNull()
        }.filter { (_, t) -> t < end && t > start - 3600 }.sortedBy { it.second }.mapNotNull { (f, t) ->
            val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.path)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val length = p.inputStream.bufferedReader().readText().trim().toDoubleOrNull() ?: return@mapNotNull null
            Triple(f, t, length).takeIf { t + length > start }
        }.toList()
    }

    private fun Routing.frigate() {
        get("/api/stats") {
            val cams = buildJsonObject {
                cameras().forEach { (slug, cam) ->
                    val c = cam as? Map<*, *> ?: emptyMap<Any, Any>()
                    val fps = if (c["enabled"] == false) 0.0
                        else ((c["detect"] as? Map<*, *>)?.get("fps") as? Number)?.toDouble() ?: 5.0
                    // Real Frigate stats hold many more fields, such as detector and CPU figures.
                    // This stub gives each camera only camera_fps, a process_fps equal to it and a
                    // detection_fps of 0, plus the service uptime and version.
                    putJsonObject(slug.toString()) { put("camera_fps", fps); put("process_fps", fps); put("detection_fps", 0.0) }
                }
            }
            call.json(HttpStatusCode.OK, buildJsonObject {
                put("cameras", cams)
                putJsonObject("service") { put("uptime", (System.currentTimeMillis() - startedAt) / 1000); put("version", VERSION) }
            })
        }
        get("/api/version") { call.respondText(VERSION) }
        post("/api/restart") {
            // Frigate restarts its process and stops answering for a while. Here uptime resets and
            // the streams reload at once, and the server keeps serving.
            restart()
            call.json(HttpStatusCode.OK, buildJsonObject { put("success", true); put("message", "Restarting (just a moment)...") })
        }
        get("/api/{camera}/latest.jpg") {
            if (call.parameters["camera"] !in cameras().keys) return@get call.fail(HttpStatusCode.NotFound, "Camera not found")
            val h = call.request.queryParameters["h"]?.toIntOrNull() ?: 720
            // Frigate returns the camera's last frame at the camera's own aspect. This stub
            // returns a gray 16:9 frame: h=720 gives 1280x720, and h=101 gives 178x100 because
            // jpeg rounds each side down to an even number.
            call.respondBytes(jpeg(h * 16 / 9, h) ?: ByteArray(0), ContentType.Image.JPEG)
        }
        get("/api/events/{id}/{file}") {
            if (call.parameters["id"]!!.substringBefore("-").toDoubleOrNull() == null)
                return@get call.fail(HttpStatusCode.NotFound, "Event not found")
            when (call.parameters["file"]) {
                "snapshot.jpg" -> call.respondBytes(jpeg(1280, 720)!!, ContentType.Image.JPEG)
                "thumbnail.jpg" -> call.respondBytes(jpeg(311, 175)!!, ContentType.Image.JPEG)
                "clip.mp4" -> {
                    // The clip is always this 2-second black video and is not cut from the
                    // camera's recordings, as it is in Frigate.
                    val tmp = File.createTempFile("clip", ".mp4")
                    run("-f", "lavfi", "-i", "color=c=black:s=320x180:r=10:d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-y", tmp.path)
                    call.respondBytes(tmp.readBytes().also { tmp.delete() }, ContentType.Video.MP4)
                }
                else -> call.fail(HttpStatusCode.NotFound, "Not found")
            }
        }
        post("/api/export/{camera}/start/{start}/end/{end}") {
            val camera = call.parameters["camera"]!!
            if (camera !in cameras().keys) return@post call.fail(HttpStatusCode.NotFound, "$camera is not a valid camera.")
            val start = call.parameters["start"]!!.toDoubleOrNull()
            val end = call.parameters["end"]!!.toDoubleOrNull()
            if (start == null || end == null || end <= start) return@post call.fail(HttpStatusCode.BadRequest, "Invalid time range")
            if (segments(camera, start, end).isEmpty()) return@post call.fail(HttpStatusCode.BadRequest, "No recordings found for time range")
            val name = "${camera}_${start.toLong()}-${end.toLong()}"
            val dir = File(media, "exports").apply { mkdirs() }
            val part = File(dir, "$name.part")
            // Frigate answers an export request at once and encodes in the background. Here the
            // request waits for ffmpeg to read this stub's own VOD, and it answers 500 if that
            // fails.
            val ok = run("-i", "http://127.0.0.1:5000/vod/$camera/start/${start.toLong()}/end/${end.toLong()}/index.m3u8",
                "-c", "copy", "-f", "mp4", "-movflags", "+faststart", "-y", part.path) != null
            if (!ok || !part.renameTo(File(dir, "$name.mp4"))) return@post call.fail(HttpStatusCode.InternalServerError, "Export failed")
            call.json(HttpStatusCode.OK, buildJsonObject {
                put("success", true); put("message", "Starting export of recording."); put("export_id", name)
            })
        }
        get("/vod/{camera}/start/{start}/end/{end}/{file}") {
            val start = call.parameters["start"]!!.toDoubleOrNull() ?: 0.0
            val end = call.parameters["end"]!!.toDoubleOrNull() ?: 0.0
            val segs = segments(call.parameters["camera"]!!, start, end)
            if (segs.isEmpty()) return@get call.fail(HttpStatusCode.NotFound, "No recordings found.")
            val file = call.parameters["file"]!!
            val n = Regex("seg-(\\d+)\\.ts").matchEntire(file)?.groupValues?.get(1)?.toInt()
            if (file == "index.m3u8") {
                val list = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n")
                list.append("#EXT-X-TARGETDURATION:${Math.ceil(segs.maxOf { it.third }).toInt()}\n")
                segs.forEachIndexed { i, s -> list.append("#EXTINF:${s.third},\nseg-$i.ts\n") }
                call.respondText(list.append("#EXT-X-ENDLIST\n").toString(), ContentType("application", "vnd.apple.mpegurl"))
            } else if (n != null && n < segs.size) {
                val offset = segs.take(n).sumOf { it.third }
                val ts = run("-i", segs[n].first.path, "-c", "copy", "-output_ts_offset", "$offset", "-f", "mpegts", "pipe:1")
                call.respondBytes(ts ?: ByteArray(0), ContentType("video", "mp2t"))
            } else call.fail(HttpStatusCode.NotFound, "Not found")
        }
    }

    private fun codecOf(src: String): String =
        Regex("#video=(h26[45])", RegexOption.IGNORE_CASE).find(src)?.groupValues?.get(1)?.uppercase()
            ?: if (Regex("h265|hevc", RegexOption.IGNORE_CASE).containsMatchIn(src)) "H265" else "H264"

    private fun streamJson(sources: List<String>) = buildJsonObject {
        putJsonArray("producers") {
            sources.forEach { src ->
                add(buildJsonObject { put("url", src); putJsonArray("medias") { add("video, recvonly, ${codecOf(src)}") } })
            }
        }
        putJsonArray("consumers") {}
    }

    /** An answer to [offer] sending [codec] on its video section and refusing the others; null if the offer lacks it. */
    private fun answer(offer: String, codec: String): String? {
        val sections = offer.replace("\r\n", "\n").split(Regex("\n(?=m=)")).drop(1)
        val video = sections.firstOrNull { it.startsWith("m=video") && Regex("a=rtpmap:\\d+ $codec/", RegexOption.IGNORE_CASE) in it }
            ?: return null
        val pt = Regex("a=rtpmap:(\\d+) $codec/", RegexOption.IGNORE_CASE).find(video)!!.groupValues[1]
        fun mid(s: String) = Regex("a=mid:(\\S+)").find(s)?.groupValues?.get(1) ?: "0"
        val sdp = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE ${mid(video)}\r\n")
        for (s in sections) {
            val m = s.lineSequence().first().split(" ")
            if (s === video) {
                // The answer has no ICE or DTLS behind it. The fingerprint is a fixed counting
                // sequence taken from no certificate, and this stub opens no socket on port 8555,
                // so unlike go2rtc no media is sent.
                sdp.append("m=video 9 ${m[2]} $pt\r\nc=IN IP4 0.0.0.0\r\na=mid:${mid(s)}\r\n")
                    .append("a=ice-ufrag:${UUID.randomUUID().toString().take(8)}\r\na=ice-pwd:${UUID.randomUUID().toString().replace("-", "")}\r\n")
                    .append("a=fingerprint:sha-256 ${(1..32).joinToString(":") { "%02X".format(it) }}\r\n")
                    .append("a=setup:active\r\na=sendonly\r\na=rtcp-mux\r\na=rtpmap:$pt $codec/90000\r\n")
                    .append("a=candidate:1 1 udp 2130706431 127.0.0.1 8555 typ host\r\n")
            } else sdp.append("${m[0]} 0 ${m.drop(2).joinToString(" ")}\r\nc=IN IP4 0.0.0.0\r\na=mid:${mid(s)}\r\na=inactive\r\n")
        }
        return sdp.toString()
    }

    private fun Routing.go2rtc() {
        get("/api/streams") {
            val src = call.request.queryParameters["src"]
            if (src == null) return@get call.json(HttpStatusCode.OK, buildJsonObject { streams.forEach { (n, s) -> put(n, streamJson(s)) } })
            val sources = streams[src] ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
            call.json(HttpStatusCode.OK, streamJson(sources))
        }
        put("/api/streams") {
            val src = call.request.queryParameters.getAll("src") ?: return@put call.respondText("", status = HttpStatusCode.BadRequest)
            streams[call.request.queryParameters["name"] ?: src.first()] = src
            call.respondText("")
        }
        delete("/api/streams") {
            streams.remove(call.request.queryParameters["src"] ?: "")
            call.respondText("")
        }
        post("/api/webrtc") {
            val sources = streams[call.request.queryParameters["src"] ?: ""]
                ?: return@post call.respondText("stream not found", status = HttpStatusCode.NotFound)
            val codec = codecOf(sources.first())
            val sdp = answer(call.receiveText(), codec)
                ?: return@post call.respondText("streams: codecs not matched: video:$codec", status = HttpStatusCode.InternalServerError)
            call.respondText(sdp, ContentType("application", "sdp"), HttpStatusCode.Created)
        }
    }
}

fun main() {
    FrigateStub.start()
    println("Frigate stand-in on 127.0.0.1:5000, go2rtc stand-in on 127.0.0.1:1984")
    Thread.currentThread().join()
}
