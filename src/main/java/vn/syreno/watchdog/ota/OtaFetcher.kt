package vn.syreno.watchdog.ota

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.OtaConfig

/**
 * Kéo manifest + package qua HTTP(S) bằng HttpURLConnection, resume tải dở
 * bằng Range header.
 */
class OtaFetcher(
    private val cfg: OtaConfig,
    private val deviceModel: String,
    private val layout: OtaLayout,
    private val status: OtaStatusWriter,
) {
    private val log = LoggerFactory.getLogger("OtaFetcher")
    private val stateStore = OtaStateStore(layout.stateFile)

    /**
     * A non-blank manifest_url is used as-is. Otherwise the URL is built from base_url with
     * trailing slashes removed, so a base ending in "/" does not give "//" before the model.
     */
    private fun manifestUrl(): String =
        cfg.manifest_url.ifBlank { "${cfg.base_url.trimEnd('/')}/$deviceModel/OTA/manifest.json" }

    private fun sigUrl(): String = "${manifestUrl()}.sig"

    sealed interface ManifestResult {
        data class Ok(val verified: OtaVerifier.VerifiedManifest, val etag: String) : ManifestResult
        data object NotModified : ManifestResult  // 304
        data class Unavailable(val reason: String) : ManifestResult  // mạng/IO lỗi
        data class Rejected(val code: String, val reason: String) : ManifestResult  // verify lỗi
    }

    /** Kéo manifest.json + .sig và verify bằng keyring. */
    fun fetchManifest(keyring: List<OtaVerifier.TrustedKey>): ManifestResult {
        val url = manifestUrl()
        val state = stateStore.load()
        // ETag để 304 khi không đổi; trống với server không hỗ trợ.
        val (body, etag) = try {
            // On 304 this returns NotModified before the .sig is fetched, so an unchanged manifest
            // costs one request.
            httpGet(url, state.lastEtag, maxBytes = OtaVerifier.MAX_MANIFEST_BYTES.toLong())
                ?: return ManifestResult.NotModified
        } catch (e: Exception) {
            log.info("MANIFEST_UNAVAILABLE $url: ${e.javaClass.simpleName}: ${e.message}")
            return ManifestResult.Unavailable("${e.javaClass.simpleName}: ${e.message}")
        }
        val (sigBody, _) = try {
            // No ETag is sent, so a compliant server should not answer 304. The 8 KiB cap bounds
            // the signature body.
            httpGet(sigUrl(), etag = "", maxBytes = 8 * 1024L)
                ?: return ManifestResult.Unavailable("server trả 304 cho file .sig (không hợp lý)")
        } catch (e: Exception) {
            return ManifestResult.Unavailable("không lấy được manifest.json.sig: ${e.message}")
        }
        return when (val r = OtaVerifier.verify(body, sigBody, keyring)) {
            is OtaVerifier.Result.Ok -> {
                log.info("MANIFEST_OK version=${r.verified.manifest.version} etag=$etag")
                ManifestResult.Ok(r.verified, etag)
            }
            is OtaVerifier.Result.Rejected -> ManifestResult.Rejected(r.code, r.reason)
        }
    }

    sealed interface DownloadResult {
        data class Ok(val file: File) : DownloadResult
        data class Failed(val reason: String) : DownloadResult
    }

    /**
     * Kéo package theo manifest vào `destDir/<packageName>`. Resume từ `.part` nếu có.
     * Băng thông bị giới hạn theo `cfg.max_download_mbps` nếu > 0.
     */
    fun downloadPackage(m: OtaManifest, destDir: File): DownloadResult {
        val url = m.pkg?.url?.takeIf { it.isNotBlank() }
            ?: return DownloadResult.Failed("manifest không khai package.url")
        destDir.mkdirs()
        // If the URL ends in '/', the name after it is blank and the version-based name is used.
        val pkgName = url.substringAfterLast('/').ifBlank { "nvr-${m.version}.nvrup" }
        val dest = File(destDir, pkgName)
        return try {
            downloadResumable(url, dest, null).let { DownloadResult.Ok(it) }
        } catch (e: Exception) {
            DownloadResult.Failed("${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Tải 1 file lẻ. Resume từ `.part` nếu đã có. Trả null nếu lỗi. */
    fun downloadUrl(url: String, dest: File, expectedSha256: String?): File? = runCatching {
        downloadResumable(url, dest, expectedSha256)
    }.onFailure { log.error("DOWNLOAD_FAIL $url: ${it.message}") }.getOrNull()

    /**
     * Tải `url` → `dest`, RESUME từ `dest.part` bằng Range, retry có backoff khi đứt giữa chừng,
     * verify sha256 cuối (nếu cho). Dữ liệu ghi liên tục vào `.part`, tới khi `.part` ĐỦ byte
     * mới đổi thành `dest` — không bao giờ đọc `dest` nửa vời.
     *
     * Giới hạn số lần retry = `cfg.download_retries`; mỗi lần delay tăng dần (tối đa 5 phút).
     * Hết lượt thì `.part` vẫn được giữ lại để lần tải sau tiếp tục.
     */
    private fun downloadResumable(url: String, dest: File, expectedSha256: String?): File {
        val part = File(dest.parentFile, dest.name + ".part")
        var attempt = 0
        // A retry count of zero or less still gives exactly one attempt.
        val maxAttempts = cfg.download_retries.coerceAtLeast(1)
        while (true) {
            attempt++
            val start = if (part.isFile) part.length() else 0L
            try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                readTimeout = 120_000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "nvr-watchdog-ota/$deviceModel")
                if (start > 0) setRequestProperty("Range", "bytes=$start-")
            }
            val code = conn.responseCode
            // 200: server bỏ qua Range (hoặc lần đầu). 206: tiếp tục đúng offset.
            val resumed = code == 206
            if (code != 200 && code != 206) {
                throw IllegalStateException("HTTP $code cho $url")
            }
            if (start > 0 && !resumed) {
                log.warn("RANGE_UNSUPPORTED server trả $code, tải lại từ đầu " +
                    "(mất ${start / 1_048_576}MB đã tải)")
                part.delete()
            }
            val remoteTotal = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
            // On 206, Content-Length is only the remaining bytes. For example, 40MB already in
            // `.part` plus 60MB remaining gives a total of 100MB.
            val total = if (resumed && remoteTotal > 0) start + remoteTotal else remoteTotal
            // Đủ chỗ: gói + chỗ giải nén tạm (gấp đôi kích thước gói).
            if (total > 0) {
                val free = dest.parentFile.usableSpace
                // A 100MB package needs at least 200MB free. An unknown length (-1) skips this
                // check.
                check(free >= total * 2) {
                    "cần ~${total * 2 / 1_048_576}MB (gói + chỗ giải nén), còn ${free / 1_048_576}MB"
                }
            }
            status.note("tải ${dest.name}: " + (if (resumed) "nối tiếp từ ${start / 1_048_576}MB" else "bắt đầu") +
                (if (total > 0) " / ${total / 1_048_576}MB" else ""))
            // Converts megabits to bytes per second. For example, 8 Mbps gives 1,000,000 bytes.
            val mbpsBytes = if (cfg.max_download_mbps > 0) cfg.max_download_mbps * 1_000_000L / 8 else 0L
            // Server bỏ qua Range thì `.part` được ghi lại từ đầu.
            var read = if (resumed) start else 0L
            var lastReport = System.currentTimeMillis()
            val startMs = System.currentTimeMillis()
            conn.inputStream.use { input ->
                BufferedOutputStream(FileOutputStream(part, resumed), 64 * 1024)
                    .use { output ->
                    val buf = ByteArray(64 * 1024)
                    var windowStart = System.currentTimeMillis()
                    var windowBytes = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        output.write(buf, 0, n)
                        read += n
                        windowBytes += n
                        // Throttle thô theo cửa sổ 1s.
                        if (mbpsBytes > 0 && windowBytes >= mbpsBytes) {
                            val elapsed = System.currentTimeMillis() - windowStart
                            if (elapsed < 1_000) Thread.sleep(1_000 - elapsed)
                            windowStart = System.currentTimeMillis()
                            windowBytes = 0
                        }
                        if (System.currentTimeMillis() - lastReport > 10_000) {
                            lastReport = System.currentTimeMillis()
                            val pct = if (total > 0) " (${read * 100 / total}%)" else ""
                            status.note("tải ${dest.name}: ${read / 1_048_576}MB$pct")
                        }
                    }
                }
            }
            // Đủ byte mới qua cửa kiểm. Ngắn hơn tổng khai báo = đứt giữa chừng, KHÔNG được rơi
            // vào nhánh hash.
            if (total > 0 && read < total) {
                // Caught below and retried. `.part` is kept, so the next attempt asks for the
                // range after `read`.
                throw IllegalStateException("tải thiếu: $read/$total byte")
            }
            if (expectedSha256 != null) {
                val actual = OtaVerifier.sha256Hex(part)
                if (!OtaVerifier.hashEquals(actual, expectedSha256)) {
                    part.delete()  // hỏng → bỏ `.part` để lần sau tải sạch, tránh lặp lỗi resume-rác
                    throw IllegalStateException(
                        "sha256 lệch (mong ${expectedSha256.take(16)}… được ${actual.take(16)}…)")
                }
            }
            // The old `dest` is removed first because renameTo may not replace an existing file.
            dest.delete()
            // renameTo can fail, for example across filesystems. In that case copy and then drop
            // `.part`.
            if (!part.renameTo(dest)) { part.copyTo(dest, overwrite = true); part.delete() }
            // Whole seconds only. A download under 1s reports 0MB/s.
            val secs = (System.currentTimeMillis() - startMs) / 1000
            log.info("DOWNLOAD_OK ${dest.name} ${read / 1_048_576}MB trong ${secs}s " +
                "(${if (secs > 0) (read / 1_048_576) / secs else 0}MB/s)")
            return dest
            } catch (e: Exception) {
                if (attempt >= maxAttempts) {
                    log.error("DOWNLOAD_GIVE_UP $url sau $attempt lần: ${e.message}")
                    // Rethrown after the last attempt. downloadPackage turns it into Failed, and
                    // downloadUrl turns it into null.
                    throw e
                }
                // Attempt 1 waits 60s, attempt 2 waits 120s, and attempt 5 and later wait 300s.
                val waitSec = (60L * attempt).coerceAtMost(300L)  // 60s,120s,…, tối đa 5 phút
                log.warn("DOWNLOAD_RETRY lần $attempt/$maxAttempts thất bại (${e.message}) — " +
                    "thử lại sau ${waitSec}s, đã có ${(if (part.isFile) part.length() else 0L) / 1_048_576}MB")
                status.note("tải thất bại lần $attempt, thử lại sau ${waitSec}s…")
                Thread.sleep(waitSec * 1_000)
            }
        }
    }

    /**
     * GET HTTP, đọc tối đa maxBytes; trả (body, ETag hoặc Last-Modified hoặc "") hoặc null nếu 304.
     *
     * Đếm byte trong lúc đọc, không tin `Content-Length`: server có thể trả chunked (length = -1).
     */
    private fun httpGet(url: String, etag: String = "", maxBytes: Long): Pair<ByteArray, String>? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "nvr-watchdog-ota/$deviceModel")
            if (etag.isNotBlank()) {
                // Giá trị từ `Last-Modified` là HTTP-date, gửi bằng If-None-Match sẽ bị server
                // đúng chuẩn bỏ qua cả điều kiện → mỗi lần poll tải lại cả body.
                if (etag.startsWith("\"") || etag.startsWith("W/"))
                    setRequestProperty("If-None-Match", etag)
                else
                    setRequestProperty("If-Modified-Since", etag)
            }
        }
        val code = conn.responseCode
        // 304 is checked first because it falls outside 200..299 and would otherwise throw.
        if (code == 304) return null
        if (code !in 200..299) throw IllegalStateException("HTTP $code cho $url")

        // Chặn trước nếu server có khai Content-Length.
        val declared = conn.contentLengthLong
        // -1 (length not declared) passes here, so the read loop's count is the real limit.
        if (declared > maxBytes) throw IllegalStateException("$url khai $declared byte, vượt trần $maxBytes")

        val body = conn.inputStream.use { ins ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n <= 0) break
                // Checked before writing, so a body of exactly maxBytes is accepted and the buffer
                // never grows past the cap.
                if (out.size() + n > maxBytes)
                    throw IllegalStateException("$url vượt trần $maxBytes byte giữa lúc đọc")
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
        // ETag is preferred. If neither header is present, the empty string means the next call
        // sends no conditional header and always gets the full body.
        val newEtag = conn.getHeaderField("ETag")?.takeIf { it.isNotBlank() }
            ?: conn.getHeaderField("Last-Modified")?.takeIf { it.isNotBlank() }
            ?: ""
        return body to newEtag
    }

}
