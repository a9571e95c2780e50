package vn.syreno.nvr.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.readAvailable

import java.io.File

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import vn.syreno.nvr.utils.AppLogger

/**
 * On-app OTA management channel. The app only ACCEPTS a package from the
 * operator and drops requests for the watchdog; it never applies anything itself.
 *
 *   POST   /api/ota/upload?filename=X  raw .nvrup → incoming/   (streamed, atomic)
 *   GET    /api/ota/status             versions + state + runtime status + packages
 *   POST   /api/ota/apply?filename=X   ask watchdog to install an uploaded package
 *   POST   /api/ota/check-now          ask watchdog to check for a new release now
 *   DELETE /api/ota/package?filename=X drop an unwanted package (free disk)
 */
private val maxUploadBytes: Long =
    System.getenv("OTA_MAX_UPLOAD_BYTES")?.toLongOrNull() ?: (4L * 1024 * 1024 * 1024)

/**
 * encodeDefaults makes fields left at their default values still appear in the output.
 */
private val jsonOut = kotlinx.serialization.json.Json {
    prettyPrint = false; encodeDefaults = true
}

/**
 * Any state not listed here, including the IDLE fallback, lets upload, apply, check-now and delete
 * proceed.
 */
private val BUSY_STATES = setOf("ACQUIRING", "VERIFYING", "GATING", "SNAPSHOT", "LOADING",
    "SWAPPING", "HEALTH_CHECK", "ROLLING_BACK")

fun Route.otaRouting() {

    // ── Upload: stream the body straight to disk (never buffer a multi-GB
    //    package in memory). Magic-probe before accepting so a mistakenly
    //    uploaded random file is rejected early and never reaches apply. ──
    post("/api/ota/upload") {
        val filename = sanitizeFilename(call.request.queryParameters["filename"])
            ?: run {
                AppLogger.warn(AppLogger.Module.SYSTEM, "OTA_UPLOAD", "BAD_FILENAME",
                    "filename=${call.request.queryParameters["filename"]}")
                call.respond(HttpStatusCode.BadRequest, OtaError(
                    "Tên file không hợp lệ",
                    "Chỉ nhận chữ, số, dấu . _ - và đuôi .nvrup / .tar.gz / .zip"
                ))
                return@post
            }

        val state = currentState()
        if (state in BUSY_STATES) {
            call.respond(HttpStatusCode.Conflict, OtaError(
                "Đang có một lần cập nhật chạy dở",
                "Trạng thái hiện tại: $state"
            ))
            return@post
        }

        val declared = call.request.header(HttpHeaders.ContentLength)?.toLongOrNull()
        // A missing or unparseable Content-Length skips this early rejection.
        if (declared != null && declared > maxUploadBytes) {
            call.respond(HttpStatusCode.PayloadTooLarge, OtaError(
                "Gói quá lớn", "${declared / 1024 / 1024}MB vượt trần ${maxUploadBytes / 1024 / 1024}MB"
            ))
            return@post
        }
        OtaPaths.ensureDirs()
        val free = OtaPaths.root.usableSpace
        // Need room for the package + its extraction + a rollback copy.
        val needed = (declared ?: 0L) * 3
        // With no Content-Length, needed is 0 and this check is skipped. The size cap is then
        // enforced only while streaming. For example, 500MB declared needs 1500MB free.
        if (needed > 0 && free < needed) {
            call.respond(HttpStatusCode.InsufficientStorage, OtaError(
                "Không đủ dung lượng",
                "cần ~${needed / 1024 / 1024}MB (gói + giải nén + bản lùi), còn ${free / 1024 / 1024}MB"
            ))
            return@post
        }

        val target = File(OtaPaths.incoming, filename)
        // createTempFile reserves a unique .part name inside incoming/, so two uploads of the same
        // filename never share a part file. Deleting it at once lets outputStream recreate it, and
        // keeping it in the same directory keeps the later rename on one filesystem.
        val part = File.createTempFile("$filename.", ".part", OtaPaths.incoming)
        part.delete()

        val t0 = System.currentTimeMillis()
        AppLogger.info(AppLogger.Module.SYSTEM, "OTA_UPLOAD", "START",
            "file=$filename declared=${declared?.let { it / 1024 / 1024 } ?: -1}MB free=${free / 1024 / 1024}MB")

        var written = 0L
        val md = java.security.MessageDigest.getInstance("SHA-256")
        try {
            val ch = call.receiveChannel()
            val buf = ByteArray(64 * 1024)
            part.outputStream().buffered(65536).use { out ->
                while (true) {
                    val n = ch.readAvailable(buf, 0, buf.size)
                    if (n <= 0) break
                    written += n
                    // This counts bytes actually received, so a missing or understated
                    // Content-Length can't get past the cap. The chunk that crosses the cap is
                    // never written.
                    if (written > maxUploadBytes) {
                        throw IllegalStateException("vượt trần ${maxUploadBytes / 1024 / 1024}MB giữa lúc tải (Content-Length khai ${declared ?: -1})")
                    }
                    out.write(buf, 0, n)
                    md.update(buf, 0, n)
                }
            }
        } catch (e: Exception) {
            // Any failure, including the mid-stream cap, removes the partial file so nothing
            // half-written is left in incoming/.
            part.delete()
            AppLogger.error(AppLogger.Module.SYSTEM, "OTA_UPLOAD", "FAIL",
                "file=$filename written=${written / 1024 / 1024}MB err=${e.message}", e)
            call.respond(HttpStatusCode.InternalServerError, OtaError("Tải lên thất bại", e.message))
            return@post
        }

        // An empty body is rejected before the probe, which would need at least two bytes.
        if (written == 0L) {
            part.delete()
            call.respond(HttpStatusCode.BadRequest, OtaError("File rỗng"))
            return@post
        }

        // Magic probe BEFORE the .part file is renamed into place: a stray
        // upload must fail here, loudly.
        val kind = sniffArchive(part)
        if (kind == null) {
            part.delete()
            AppLogger.warn(AppLogger.Module.SYSTEM, "OTA_UPLOAD", "NOT_ARCHIVE",
                "file=$filename size=$written — magic bytes không phải gzip/zip/zstd")
            call.respond(HttpStatusCode.BadRequest, OtaError(
                "File không phải gói nén",
                "Đuôi file nói là gói nhưng nội dung không phải gzip/zip/zstd. Đúng file chưa?"
            ))
            return@post
        }

        // The earlier file is removed first because File.renameTo may refuse an existing
        // destination. Re-uploading a name replaces the earlier package.
        target.delete()
        if (!part.renameTo(target)) {
            part.delete()
            call.respond(HttpStatusCode.InternalServerError, OtaError("Không lưu được file", "rename thất bại"))
            return@post
        }
        // The digest covers exactly the bytes written. Each byte becomes two lowercase hex digits,
        // giving 64 characters.
        val sha = md.digest().joinToString("") { "%02x".format(it) }
        val ms = System.currentTimeMillis() - t0
        AppLogger.info(AppLogger.Module.SYSTEM, "OTA_UPLOAD", "OK",
            "file=$filename size=${written / 1024 / 1024}MB kind=$kind sha256=${sha.take(16)} ttl=${ms}ms")
        call.respond(OtaUploadResult(true, filename, written, sha))
    }

    // ── Status: versions + pipe state + runtime snapshot + package list ──
    get("/api/ota/status") {
        val statusTxt = runCatching { OtaPaths.statusFile.readText() }.getOrNull()
        val stateTxt = runCatching { OtaPaths.stateFile.readText() }.getOrNull()
        // In-flight .part files are hidden so they are never listed or offered for apply.
        val packages = (OtaPaths.incoming.listFiles { f -> f.isFile && !f.name.endsWith(".part") } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .map { f -> OtaPackageInfo(f.name, f.length(), java.time.Instant.ofEpochMilli(f.lastModified()).toString()) }

        call.respondText(buildJsonObject {
            put("currentVersion", appVersion)
            put("deployVersion", deployVersion)
            put("model", System.getenv("DEVICE_MODEL")?.takeIf { it.isNotBlank() } ?: "")
            put("maxUploadBytes", maxUploadBytes)
            // This reports free space without creating directories; if the root is missing it
            // measures the working directory.
            put("freeBytes", if (OtaPaths.root.exists()) OtaPaths.root.usableSpace else File(".").usableSpace)
            put("busy", currentState() in BUSY_STATES)
            // A missing or unparseable status or state file becomes JSON null rather than failing
            // the request.
            put("status", statusTxt?.let { runCatching { kotlinx.serialization.json.Json.parseToJsonElement(it) }.getOrNull() } ?: JsonNull)
            put("state", stateTxt?.let { runCatching { kotlinx.serialization.json.Json.parseToJsonElement(it) }.getOrNull() } ?: JsonNull)
            put("packages", jsonOut.encodeToJsonElement(
                kotlinx.serialization.builtins.ListSerializer(OtaPackageInfo.serializer()), packages))
        }.toString(), ContentType.Application.Json)
    }

    // ── Apply: drop a request.json; the watchdog verifies + applies ──
    post("/api/ota/apply") {
        val filename = sanitizeFilename(call.request.queryParameters["filename"])
            ?: return@post call.respond(HttpStatusCode.BadRequest, OtaError("Thiếu hoặc sai filename"))
        val f = File(OtaPaths.incoming, filename)
        // Only existence is checked here; signature verification is left to the watchdog.
        if (!f.isFile) {
            call.respond(HttpStatusCode.NotFound, OtaError("Không thấy gói $filename", "Upload lại?"))
            return@post
        }
        val state = currentState()
        if (state in BUSY_STATES) {
            call.respond(HttpStatusCode.Conflict, OtaError(
                "Đang có một lần cập nhật chạy dở",
                "Trạng thái hiện tại: $state"
            ))
            return@post
        }
        val requestId = writeRequest("apply", filename, trigger = "manual_upload")
        AppLogger.info(AppLogger.Module.SYSTEM, "OTA_APPLY", "REQUESTED",
            "file=$filename size=${f.length() / 1024 / 1024}MB requestId=$requestId by=web-ui")
        call.respond(OtaAck(true,
            "Đã nhận yêu cầu. Watchdog sẽ xác minh chữ ký rồi áp dụng — theo dõi tiến trình ở đây.",
            requestId))
    }

    // ── Check-now: ask watchdog to check for a new release immediately ──
    post("/api/ota/check-now") {
        val state = currentState()
        if (state in BUSY_STATES) {
            call.respond(HttpStatusCode.Conflict, OtaError(
                "Đang có một lần cập nhật chạy dở",
                "Trạng thái hiện tại: $state"
            ))
            return@post
        }
        // A check request carries no file.
        val requestId = writeRequest("check", null, trigger = "manual_check")
        AppLogger.info(AppLogger.Module.SYSTEM, "OTA_CHECK", "REQUESTED", "requestId=$requestId by=web-ui")
        call.respond(OtaAck(true,
            "Đang hỏi server xem có bản mới…", requestId))
    }

    // ── Delete an unwanted package to free disk ──
    delete("/api/ota/package") {
        val filename = sanitizeFilename(call.request.queryParameters["filename"])
            ?: return@delete call.respond(HttpStatusCode.BadRequest, OtaError("Thiếu hoặc sai filename"))
        if (currentState() in BUSY_STATES) {
            call.respond(HttpStatusCode.Conflict, OtaError("Đang cập nhật, không xoá gói lúc này"))
            return@delete
        }
        val f = File(OtaPaths.incoming, filename)
        if (!f.isFile) {
            call.respond(HttpStatusCode.NotFound, OtaError("Không thấy $filename"))
            return@delete
        }
        // The size is read before deleting, since length() of a deleted file is 0.
        val mb = f.length() / 1024 / 1024
        if (!f.delete()) {
            call.respond(HttpStatusCode.InternalServerError, OtaError("Xoá thất bại"))
            return@delete
        }
        AppLogger.info(AppLogger.Module.SYSTEM, "OTA_PACKAGE", "DELETED", "file=$filename freed=${mb}MB")
        call.respond(OtaAck(true, "Đã xoá $filename (giải phóng ${mb}MB)", ""))
    }
}

// ── helpers ────────────────────────────────────────────────────────────────

/** Allowlist the filename before it ever touches the filesystem: strip any
 *  path components and require a known package/archive extension so the
 *  upload dir can hold nothing else and apply can't be aimed outside it. */
private fun sanitizeFilename(raw: String?): String? {
    // Keep only the last path component, whichever separator was used.
    val name = raw?.trim()?.substringAfterLast('/')?.substringAfterLast('\\') ?: return null
    // No leading dot, bounded length.
    if (name.isEmpty() || name.length > 128) return null
    // This rejects hidden names as well as "." and "..".
    if (name.startsWith(".")) return null
    // The allowlist excludes '/', '\\' and every other separator. isLetterOrDigit accepts Unicode
    // letters as well as ASCII.
    if (!name.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }) return null
    val lower = name.lowercase()
    // The extension check ignores case, but the name is returned with its original casing.
    val okExt = lower.endsWith(".nvrup") || lower.endsWith(".tar.gz") || lower.endsWith(".zip")
    return if (okExt) name else null
}

/** Cheap magic-bytes probe so a random upload is rejected before we wake
 *  the watchdog. gzip 1f8b / zip 'PK' / zstd 28b5. Conservative. */
private fun sniffArchive(f: File): String? {
    val head = ByteArray(4)
    val n = f.inputStream().use { it.read(head) }
    // Fewer than two bytes can't carry any of the probed signatures.
    if (n < 2) return null
    // Byte is signed, so it is masked to 0..255; without the mask 0x8b would read as -117 and
    // never match.
    val a = head[0].toInt() and 0xff; val b = head[1].toInt() and 0xff
    // gzip
    if (a == 0x1f && b == 0x8b) return "gzip"
    // zip ('PK')
    if (a == 0x50 && b == 0x4b) return "zip"
    // zstd
    if (a == 0x28 && b == 0xb5) return "zstd"
    return null
}

/** Latest state string from the status file ("IDLE" if missing/unparseable). */
private fun currentState(): String = runCatching {
    // A missing file, bad JSON, a non-object or a non-primitive state all throw and fall back to
    // IDLE.
    val el = kotlinx.serialization.json.Json.parseToJsonElement(OtaPaths.statusFile.readText())
    el.jsonObject["state"]?.jsonPrimitive?.content
}.getOrNull() ?: "IDLE"

/**
 * Drop a request.json for the watchdog, stamped with an id that is returned
 * to the caller. Written to .tmp then renamed so the request file never
 * appears half-written.
 */
private fun writeRequest(action: String, filename: String?, trigger: String): String {
    // The id is derived from the millisecond clock and is echoed back so the caller can match
    // progress to this request.
    val requestId = "req-${System.currentTimeMillis()}"
    val body = buildJsonObject {
        put("requestId", requestId)
        put("action", action)
        put("trigger", trigger)
        put("requestedAt", java.time.Instant.now().toString())
        if (filename != null) put("file", filename)
    }
    OtaPaths.ensureDirs()
    // The temporary file sits beside request.json, so the rename stays within one directory. There
    // is a single request file, so a new request replaces any earlier unread one.
    val tmp = File(OtaPaths.root, "request.json.tmp")
    tmp.writeText(jsonOut.encodeToString(kotlinx.serialization.json.JsonObject.serializer(), body))
    // If the rename fails, the content is copied over request.json and the temporary file is
    // removed.
    if (!tmp.renameTo(OtaPaths.requestFile)) {
        // rename failed: fall back to overwrite.
        tmp.copyTo(OtaPaths.requestFile, overwrite = true); tmp.delete()
    }
    return requestId
}
