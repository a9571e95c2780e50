/*
 * Keeps the cameras table and the camera parts of the YAML config in step. ONVIF-driven adds and
 * removals run under a shared mutex: they write the DB row first, then rewrite the YAML, then ask
 * Frigate to restart. Separate maintenance methods backfill channel ids and tokens, import cameras
 * found only in YAML, add channel aliases, re-probe transports and detect PTZ. Every YAML change
 * goes through editYaml, which reloads the file on each call and writes only when the edit reports
 * a change, so no in-memory copy of the config is shared between calls.
 */
package vn.syreno.nvr.services

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.statements.UpdateBuilder
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import vn.syreno.nvr.cloud.Go2RtcClient
import vn.syreno.nvr.cloud.handlers.CameraCommandHandler
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.routes.OnvifSoapClient
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.CryptoUtils

/**
 * Nơi duy nhất ghi bảng `cameras` và phần camera của `config.yml`
 * (go2rtc streams `<slug>`, `<slug>_sub`, alias `<ch>_main/_sub`, Frigate `cameras.<slug>`).
 */
object CameraService {

    /**
     * CONFIG_PATH overrides the location. The default path is relative, so it resolves against the
     * process working directory.
     */
    private fun configFile() = File(System.getenv("CONFIG_PATH") ?: "config/config.yml")

    /**
     * Local restream address for a go2rtc stream name; the Frigate inputs written below read from
     * these rather than from the camera.
     */
    private fun restreamUrl(name: String) = "rtsp://127.0.0.1:8554/$name"

    /** Thêm / cập nhật camera từ thông tin ONVIF, ghi DB + config.yml rồi restart Frigate. */
    suspend fun applyAndPersistFromOnvif(
        channelId: String,
        host: String,
        port: Int = 80,
        user: String,
        pass: String,
        name: String,
        manufacture: String? = null,
        mainstreamUrl: String? = null,
        gatewayId: String? = null,
        localIp: String? = null,
        rtspPort: Int? = null,
    ): Result<AppliedCamera> = CameraConfigMutex.mutex.withLock {
        // runCatching turns any failure from ONVIF, the DB or file I/O into a failed Result, and
        // withLock still releases the mutex.
        runCatching {
            // The ONVIF lookup runs on the IO dispatcher.
            val info = withContext(Dispatchers.IO, CameraServiceOnvifInfoFetch(host, port, user, pass))
            // Camera qua gateway: RTSP đi qua proxy <overlayIp>:<rtspPort> thay cho host:port của camera.
            val proxy = mainstreamUrl?.takeIf { gatewayId != null }
            fun viaProxy(url: String) = proxy?.let { hp -> RtspTransport.parse(url)?.let { "rtsp://${it.creds}$hp${it.rest}" } } ?: url
            val mainRtsp = viaProxy(info.rtspUrl)
            val subRtsp = info.subRtspUrl?.let { viaProxy(it) }

            // An existing row for this channel keeps its slug, so re-applying a channel updates
            // that camera in place.
            val existing = transaction {
                Cameras.selectAll().where { Cameras.channelId eq channelId }.firstOrNull()
            }
            val slug = existing?.get(Cameras.slug)
                ?: (name.lowercase().replace(Regex("[^a-z0-9]+"), "_") + "_" + host.replace(".", "_"))
            val mainToken = CameraCommandHandler.buildMainToken(channelId)
            val subToken = CameraCommandHandler.buildSubToken(channelId)

            transaction {
                // One column setter shared by the update and insert branches. The password is
                // stored only in its encrypted form.
                val fill: (UpdateBuilder<*>) -> Unit = {
                    it[Cameras.displayName] = name
                    it[Cameras.ip] = host
                    it[Cameras.manufacturer] = manufacture ?: info.manufacturer
                    it[Cameras.model] = info.model
                    it[Cameras.onvifPort] = port
                    it[Cameras.channelId] = channelId
                    it[Cameras.username] = user
                    it[Cameras.passwordEncrypted] = CryptoUtils.encrypt(pass)
                    it[Cameras.mainToken] = mainToken
                    it[Cameras.subToken] = subToken
                    it[Cameras.rtspUrl] = mainRtsp
                    it[Cameras.subRtspUrl] = subRtsp
                    it[Cameras.gatewayId] = gatewayId
                    it[Cameras.localIp] = localIp
                    it[Cameras.assignedRtspPort] = rtspPort
                    it[Cameras.updatedAt] = LocalDateTime.now()
                }
                // The upsert is keyed on slug. A generated slug that matches a row of another
                // channel updates that row and replaces its channel id.
                if (Cameras.selectAll().where { Cameras.slug eq slug }.any()) {
                    Cameras.update({ Cameras.slug eq slug }) { fill(it) }
                } else {
                    Cameras.insert { it[Cameras.slug] = slug; fill(it) }
                }
            }

            editYaml { config ->
                val streams = config.section("go2rtc").section("streams")
                // The main stream is rewritten on every apply. The _sub entry is dropped when
                // ONVIF reports no sub stream, so an old one does not linger.
                streams[slug] = listOf(mainRtsp)
                if (subRtsp != null) streams["${slug}_sub"] = listOf(subRtsp) else streams.remove("${slug}_sub")
                // With a sub stream, recording reads the main restream and detection reads the sub
                // restream. Without one, the main restream serves both roles.
                val inputs = if (subRtsp != null) listOf(
                    mapOf("path" to restreamUrl(slug), "input_args" to "preset-rtsp-restream", "roles" to listOf("record")),
                    mapOf("path" to restreamUrl("${slug}_sub"), "input_args" to "preset-rtsp-restream", "roles" to listOf("detect")),
                ) else listOf(
                    mapOf("path" to restreamUrl(slug), "input_args" to "preset-rtsp-restream", "roles" to listOf("detect", "record")),
                )
                // Replaces the camera's whole ffmpeg block, discarding any inputs edited by hand.
                config.section("cameras").section(slug)["ffmpeg"] = mapOf("inputs" to inputs)
                putAliases(streams, channelId, slug)
                // Returning true makes every apply rewrite the file.
                true
            }
            AppLogger.info(AppLogger.Module.CAMERA, "CAMERA", "APPLIED",
                "slug=$slug ch=$channelId host=$host:$port gateway=${gatewayId ?: "-"}")

            // The Result records whether Frigate accepted the restart; a refused restart does not
            // fail the apply.
            AppliedCamera(slug, channelId, mainRtsp, mainToken, subToken, restartFrigate("camera_apply"))
        }
    }

    /** Xoá camera theo channelId (ưu tiên) hoặc slug: DB, config.yml, stream go2rtc, rồi restart Frigate. */
    suspend fun removeAndPersist(id: String): Result<Unit> = CameraConfigMutex.mutex.withLock {
        runCatching {
            // The channel id is tried first and the slug second, so an id matching both resolves
            // to the channel match.
            val row = transaction {
                Cameras.selectAll().where { Cameras.channelId eq id }.firstOrNull()
                    ?: Cameras.selectAll().where { Cameras.slug eq id }.firstOrNull()
            } ?: throw NoSuchElementException("Camera not found: $id")
            val slug = row[Cameras.slug]
            val ch = row[Cameras.channelId]
            // The deletion commits in its own transaction before the YAML and go2rtc steps run.
            transaction { Cameras.deleteWhere { Cameras.slug eq slug } }

            // For example, slug cam1 with channel 3 yields cam1, cam1_sub, 3_main and 3_sub.
            // Without a channel, only the two slug names are used.
            val names = listOfNotNull(slug, "${slug}_sub", ch?.let { "${it}_main" }, ch?.let { "${it}_sub" })
            editYaml { config ->
                val removedCam = config.section("cameras").remove(slug) != null
                val streams = config.section("go2rtc").section("streams")
                // map runs every removal before any checks the results; any alone would stop at
                // the first hit. The file is written only if something was actually removed.
                names.map { streams.remove(it) != null }.any { it } || removedCam
            }
            // Each name is also deleted from the running go2rtc, whether or not it was in the
            // file.
            names.forEach { Go2RtcClient.deleteStream(it) }
            AppLogger.info(AppLogger.Module.CAMERA, "CAMERA", "REMOVED", "slug=$slug ch=${ch ?: "-"}")
            restartFrigate("camera_remove")
            Unit
        }
    }

    /** Cấp channel id nhỏ nhất còn trống cho camera chưa có, và điền token còn trống. */
    fun backfillChannelIds() {
        // One transaction, so the set of used ids and the updates see the same rows.
        transaction {
            val rows = Cameras.selectAll().toList()
            // Non-numeric channel ids are not added to used, so they never block a number.
            val used = rows.mapNotNull { it[Cameras.channelId]?.toIntOrNull() }.toMutableSet()
            for (row in rows) {
                val ch = row[Cameras.channelId]?.takeIf { it.isNotBlank() } ?: run {
                    // Picks the lowest free positive number. For example, used {1,2,4} yields 3,
                    // and the next row without a channel then gets 5, because 3 has been added.
                    var n = 1
                    while (n in used) n++
                    used += n
                    n.toString()
                }
                // Rows that already have a channel id and both tokens are skipped.
                if (ch == row[Cameras.channelId] && row[Cameras.mainToken].isNotBlank() && row[Cameras.subToken].isNotBlank()) continue
                Cameras.update({ Cameras.slug eq row[Cameras.slug] }) {
                    it[Cameras.channelId] = ch
                    // Only blank tokens are regenerated; existing ones are kept.
                    if (row[Cameras.mainToken].isBlank()) it[Cameras.mainToken] = CameraCommandHandler.buildMainToken(ch)
                    if (row[Cameras.subToken].isBlank()) it[Cameras.subToken] = CameraCommandHandler.buildSubToken(ch)
                }
                AppLogger.info(AppLogger.Module.CAMERA, "CAMERA", "CHANNEL_BACKFILL", "slug=${row[Cameras.slug]} ch=$ch")
            }
        }
    }

    /** Camera có trong config.yml (`cameras.<slug>`) nhưng chưa có trong DB → thêm row. */
    fun syncYamlCamerasToDb() {
        val config = loadYaml()
        // A missing or non-map cameras section means there is nothing to import.
        val cameras = config["cameras"] as? Map<*, *> ?: return
        val streams = (config["go2rtc"] as? Map<*, *>)?.get("streams") as? Map<*, *>
        val known = transaction { Cameras.selectAll().map { it[Cameras.slug] }.toSet() }
        // Only slugs absent from the DB are inserted; existing rows are never updated here.
        for (slug in cameras.keys.map { it.toString() }.filter { it !in known }) {
            // go2rtc nhận một stream là chuỗi hoặc danh sách nguồn; lấy nguồn đầu tiên.
            fun first(name: String) = streams?.get(name).let { it as? List<*> ?: listOfNotNull(it) }.firstOrNull()?.toString()
            val main = (first(slug) ?: "").substringBeforeLast("#")
            val sub = first("${slug}_sub")?.substringBeforeLast("#")
            val parts = RtspTransport.parse(main)
            // The trailing '@' is stripped. The user is the text before the first ':' and the
            // password is the rest, both URL-decoded; creds without ':' give an empty password.
            val creds = parts?.creds?.removeSuffix("@")?.takeIf { it.isNotEmpty() }
            val user = creds?.substringBefore(":")?.let { URLDecoder.decode(it, Charsets.UTF_8) }
            val pass = creds?.substringAfter(":", "")?.let { URLDecoder.decode(it, Charsets.UTF_8) }
            transaction {
                Cameras.insert {
                    it[Cameras.slug] = slug
                    it[Cameras.displayName] = slug
                    it[Cameras.ip] = parts?.host
                    it[Cameras.username] = user
                    it[Cameras.passwordEncrypted] = pass?.let { p -> CryptoUtils.encrypt(p) }
                    it[Cameras.rtspUrl] = main
                    it[Cameras.subRtspUrl] = sub
                }
            }
            AppLogger.info(AppLogger.Module.CAMERA, "CAMERA", "YAML_SYNC", "slug=$slug ip=${parts?.host ?: "-"}")
        }
    }

    /** Đảm bảo go2rtc có alias `<ch>_main` (và `<ch>_sub`) trỏ về restream của slug; chỉ ghi file khi có thay đổi. */
    fun ensureChannelAliasesInYaml() {
        val rows = transaction {
            // Only rows with a channel id get aliases.
            Cameras.selectAll().mapNotNull { r -> r[Cameras.channelId]?.let { it to r[Cameras.slug] } }
        }
        editYaml { config ->
            val streams = config.section("go2rtc").section("streams")
            // map visits every row before any checks the results, so all aliases are written, and
            // the file is saved if at least one changed.
            rows.map { (ch, slug) -> putAliases(streams, ch, slug) }.any { it }
        }
    }

    /** Camera có stream_transport = "auto" → xác định tcp/udp qua [RtspTransport.resolve] và lưu lại. */
    fun reresolveStreamTransports() {
        val rows = transaction {
            // Blank RTSP URLs are skipped because there is nothing to probe.
            Cameras.selectAll().where { Cameras.streamTransport eq "auto" }
                .map { it[Cameras.slug] to it[Cameras.rtspUrl] }
                .filter { it.second.isNotBlank() }
        }
        for ((slug, url) in rows) {
            // Each resolve is a blocking TCP connect with a two-second limit, and the cameras are
            // probed one after another.
            val transport = RtspTransport.resolve(url)
            // Storing tcp or udp replaces 'auto', so the camera is not probed again on a later
            // run.
            transaction { Cameras.update({ Cameras.slug eq slug }) { it[Cameras.streamTransport] = transport } }
        }
    }

    /** Dò PTZ qua ONVIF và lưu has_ptz / ptz_enabled / ptz_mode (full | zoom | none). */
    suspend fun autoDetectPtz(slug: String, host: String, port: Int, user: String, pass: String) {
        val caps = OnvifSoapClient.checkPtzCapability(host, port, user, pass)
        val hasPtz = caps["hasPtz"] == true
        // The pan/tilt probe runs only when the camera reports PTZ. It is tried before zoom, so a
        // zoom-only camera gets 'zoom' only after the probe returns false.
        val mode = when {
            !hasPtz -> "none"
            OnvifSoapClient.getPtzServiceUrlAndToken(host, port, user, pass)
                .let { (ptzUrl, token) -> OnvifSoapClient.probePanTiltSupported(ptzUrl, token, user, pass) } -> "full"
            caps["hasZoom"] == true -> "zoom"
            else -> "none"
        }
        transaction {
            Cameras.update({ Cameras.slug eq slug }) {
                it[Cameras.hasPtz] = hasPtz
                // Control follows the mode, so a camera with has_ptz true but mode 'none' ends up
                // disabled.
                it[Cameras.ptzEnabled] = mode != "none"
                it[Cameras.ptzMode] = mode
            }
        }
        AppLogger.info(AppLogger.Module.CAMERA, "CAMERA", "PTZ_DETECT", "slug=$slug mode=$mode")
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Alias `<ch>_main` / `<ch>_sub` → restream của slug; true nếu có thay đổi. */
    private fun putAliases(streams: MutableMap<String, Any?>, ch: String, slug: String): Boolean {
        val wanted = mutableMapOf("${ch}_main" to restreamUrl(slug))
        // The sub alias is added only when a _sub stream already exists, so callers must write the
        // slug streams before calling this.
        if (streams.containsKey("${slug}_sub")) wanted["${ch}_sub"] = restreamUrl("${slug}_sub")
        var changed = false
        // Only differing values are written, which lets callers skip the file write when nothing
        // changed.
        for ((k, v) in wanted) if (streams[k] != v) { streams[k] = v; changed = true }
        return changed
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadYaml(): MutableMap<String, Any?> {
        val file = configFile()
        if (!file.exists()) return mutableMapOf()
        // A missing file or a non-map root yields an empty map, which becomes the whole file if
        // the edit then reports a change.
        return Yaml().load<Any?>(file.readText()) as? MutableMap<String, Any?> ?: mutableMapOf()
    }

    /** Đọc config.yml, sửa qua [block]; ghi lại khi [block] trả true. */
    private fun editYaml(block: (MutableMap<String, Any?>) -> Boolean) {
        val config = loadYaml()
        // A false result skips the write, leaving the file untouched.
        if (!block(config)) return
        val options = DumperOptions()
        options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        val file = configFile()
        file.parentFile?.mkdirs()
        file.writeText(Yaml(options).dump(config))
    }

    /**
     * Returns the nested map. When the key is missing or holds a non-map value, an empty map is
     * attached in its place.
     */
    @Suppress("UNCHECKED_CAST")
    private fun MutableMap<String, Any?>.section(key: String): MutableMap<String, Any?> =
        this[key] as? MutableMap<String, Any?> ?: mutableMapOf<String, Any?>().also { this[key] = it }

    /** Báo tracker rồi POST <FRIGATE_URL>/api/restart; true nếu Frigate nhận lệnh (2xx). */
    internal fun restartFrigate(reason: String): Boolean {
        // The tracker is told before the request, so it hears of the restart even when the POST
        // fails.
        StreamOnlineTracker.noteFrigateRestart(reason)
        return try {
            val frigateUrl = System.getenv("FRIGATE_URL") ?: "http://127.0.0.1:5000"
            val conn = (URL("$frigateUrl/api/restart").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 3000; readTimeout = 3000
            }
            // Reading responseCode sends the POST, which carries no body.
            val code = conn.responseCode
            conn.disconnect()
            // Only 2xx counts as accepted. Connection errors and the three-second timeouts log a
            // warning and return false.
            code in 200..299
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.CAMERA, "CAMERA", "FRIGATE_RESTART_FAIL", e.message ?: "")
            false
        }
    }
}
