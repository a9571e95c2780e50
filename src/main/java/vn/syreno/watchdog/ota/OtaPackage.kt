package vn.syreno.watchdog.ota

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import org.slf4j.LoggerFactory

/**
 * Mở gói OTA (.zip / .tgz / .tar.gz) và XÁC THỰC toàn bộ trước khi cho “ăn” bất cứ chữ nào.
 *
 * Sniff magic byte để TỰ CHỌN parser — không tin đuôi file.
 *
 * Trình tự (lỗi ở bước nào → TỪ CHỐI):
 *  1) sniff kiểu → giải vào thư mục staging (chống zip-slip/tar path-traversal, kiểm số entry và dung lượng
 *     giải nén)
 *  2) verify chữ ký manifest.json ↔ manifest.json.sig bằng keyring
 *  3) nếu có manifest đã tải: manifest trong gói PHẢI CÙNG BYTE với nó (anti-swap)
 *  4) mỗi tarball trong images[] PHẢI có file khớp SHA-256 trong manifest; file overlay files[] khớp SHA-256
 *  5) path của MỌI file overlay phải thuộc WHITELIST overlay
 */
object OtaPackage {
    private val log = LoggerFactory.getLogger("OtaPackage")

    sealed interface Result {
        data class Ok(val dir: File, val verified: OtaVerifier.VerifiedManifest) : Result
        data class Failed(val code: String, val reason: String) : Result
    }

    /**
     * Đọc 4 byte đầu của file để biết kiểu gói: "gzip" (1f 8b), "zip" (PK), "zstd" (28 b5 …).
     */
    fun sniff(f: File): String? {
        // Up to four bytes are read, but only the first two decide the kind. An empty file makes
        // read return -1, and that fails the n < 2 check.
        val head = ByteArray(4)
        val n = f.inputStream().use { it.read(head) }
        if (n < 2) return null
        // Masking with 0xff turns the signed byte into 0..255, so 0x8b compares as 139 and not
        // -117.
        val b0 = head[0].toInt() and 0xff
        val b1 = head[1].toInt() and 0xff
        return when {
            b0 == 0x1f && b1 == 0x8b -> "gzip"
            b0 == 0x50 && b1 == 0x4b -> "zip"
            b0 == 0x28 && b1 == 0xb5 -> "zstd"
            else -> null
        }
    }

    /**
     * @param pkg           file gói (zip hoặc tar.gz)
     * @param dest          thư mục giải nén gói, trông y cấu trúc gói: manifest.json, manifest.json.sig, …
     * @param expectedManifest nếu có: byte manifest.json đã tải từ server — phải CÙNG BYTE với manifest trong gói.
     */
    fun unpackAndVerify(
        pkg: File,
        dest: File,
        keyring: List<OtaVerifier.TrustedKey>,
        projectDir: File,
        expectedManifest: ByteArray? = null,
    ): Result {
        if (!pkg.isFile) return Result.Failed("PKG_MISSING", "không thấy file ${pkg.name}")
        // The staging directory is wiped first, so files left from an earlier run cannot satisfy
        // the manifest, image or overlay checks.
        dest.deleteRecursively()
        dest.mkdirs()

        // The parser is picked from the leading bytes, not the file name. A "zstd" result passes
        // the sniff but is then refused as unsupported.
        val kind = sniff(pkg) ?: return Result.Failed(
            "PKG_NOT_ARCHIVE",
            "${pkg.name} không phải gzip/zip (magic bytes không khớp) — đúng file chưa?"
        )
        try {
            when (kind) {
                "gzip" -> extractTarGz(pkg, dest)
                "zip"  -> extractZip(pkg, dest)
                else   -> return Result.Failed("PKG_NOT_ARCHIVE", "định dạng '$kind' không hỗ trợ")
            }
        } catch (e: Exception) {
            // A failed extraction removes whatever was partly written.
            dest.deleteRecursively()
            return Result.Failed("PKG_EXTRACT_FAIL", "giải nén thất bại: ${e.message}")
        }

        val manifest = File(dest, "manifest.json")
        val sig = File(dest, "manifest.json.sig")
        if (!manifest.isFile) return Result.Failed("PKG_NO_MANIFEST", "trong gói không có manifest.json")
        if (!sig.isFile) return Result.Failed("PKG_NO_SIG", "trong gói không có manifest.json.sig — gói chưa ký")

        val manifestBytes = manifest.readBytes()
        return when (val r = OtaVerifier.verify(manifestBytes, sig.readBytes(), keyring)) {
            is OtaVerifier.Result.Rejected -> Result.Failed(r.code, r.reason)
            is OtaVerifier.Result.Ok -> {
                val m = r.verified.manifest

                // gói không được mang manifest KHÁC manifest đã tải
                if (expectedManifest != null && !r.verified.sameBytesAs(expectedManifest)) {
                    return Result.Failed(
                        "MANIFEST_MISMATCH",
                        "manifest trong gói KHÁC manifest đã tải từ server (cùng hợp lệ về chữ ký, " +
                            "nhưng là của hai bản phát hành khác nhau)"
                    )
                }

                // kiểm SHA-256 từng tarball trong images[] TRƯỚC khi “ăn”
                for (img in m.images) {
                    // Only tarball images are hashed here. Other image entries are not checked
                    // against the package.
                    if (!img.isTarball) continue
                    val tgz = File(dest, img.path)
                    if (!tgz.isFile) return Result.Failed(
                        "IMAGE_FILE_MISSING",
                        "manifest khai images '${img.name}' ở '${img.path}' nhưng không có file đó trong gói"
                    )
                    val actual = OtaVerifier.sha256Hex(tgz)
                    if (!OtaVerifier.hashEquals(actual, img.sha256)) {
                        return Result.Failed(
                            "IMAGE_SHA_MISMATCH",
                            "${img.path} sha256 lệch (manifest ${img.sha256.take(16)}… ≠ thật ${actual.take(16)}…)"
                        )
                    }
                    // Integer division, so 1.9MB is logged as 1MB.
                    log.info("PAYLOAD_OK ${img.path} ${tgz.length() / (1024 * 1024)}MB")
                }

                // overlay files[]: tồn tại + khớp SHA + path thuộc WHITELIST
                for (f in m.files) {
                    // Overlay payloads sit under files/ in the package, while the whitelist check
                    // below uses the bare f.path.
                    val rel = File(dest, "files/${f.path}")
                    if (!rel.isFile) return Result.Failed(
                        "OVERLAY_FILE_MISSING",
                        "manifest khai file '${f.path}' nhưng không có files/${f.path} trong gói"
                    )
                    val actual = OtaVerifier.sha256Hex(rel)
                    if (!OtaVerifier.hashEquals(actual, f.sha256)) {
                        return Result.Failed(
                            "OVERLAY_SHA_MISMATCH",
                            "files/${f.path} sha256 lệch (manifest ${f.sha256.take(16)}… ≠ thật ${actual.take(16)}…)"
                        )
                    }
                }
                // Every overlay hash is checked before any path is checked, so a package with both
                // faults fails as OVERLAY_SHA_MISMATCH.
                for (f in m.files) {
                    if (!OtaLayout.isAllowedOverlayPath(f.path, projectDir)) {
                        return Result.Failed(
                            "OVERLAY_PATH_DENIED",
                            "gói muốn ghi '${f.path}' — ngoài whitelist đường dẫn overlay, TỪ CHỐI"
                        )
                    }
                }

                log.info(
                    "PKG_VERIFIED ${pkg.name} version=${m.version} model=${m.model} " +
                        "images=${m.images.size} files=${m.files.size} keyId=${r.verified.keyId}"
                )
                Result.Ok(dest, r.verified)
            }
        }
    }

    // ---------------------------------------------------------------- extractors

    private const val MAX_ENTRIES = 2000
    /**
     * 8 * 1024^3 = 8589934592 bytes, which the error message prints as 8192MB.
     */
    private const val MAX_TOTAL_UNPACKED = 8L * 1024 * 1024 * 1024   // 8GB — chặn gói zip-bomb

    /**
     * Map 1 entry name → file đích AN TOÀN bên trong dest (null nếu entry trồi ra ngoài dest hoặc đường
     * dẫn lệch chuẩn). Tự tạo thư mục cha. Chống path-traversal cho cả tar lẫn zip.
     */
    private fun safeEntryTarget(dest: File, entryName: String): File? {
        val clean = entryName.removePrefix("./").trim()
        if (clean.isEmpty() || clean.endsWith("/")) return null          // dir entry — bỏ, tự tạo khi cần
        if (clean.startsWith("/") || clean.contains('\u0000') || clean.contains("\\")) return null
        // ".." is refused as a path segment, so "a/../b" is rejected even though it would stay
        // inside dest.
        if (clean.split('/').any { it == ".." }) return null            // chặn .. trước khi canonical
        val target = File(dest, clean)
        val destCanon = dest.canonicalFile
        val parent = target.parentFile ?: return null
        // Parent directories are created before the canonical comparison. The check therefore runs
        // on the directory that will hold the file.
        parent.mkdirs()
        val tcan = parent.canonicalFile
        if (!tcan.path.startsWith(destCanon.path)) return null          // thoát khỏi dest sau canonical
        return target
    }

    /** Giải tar.gz thuần-JDK (GZIPInputStream + parser tar POSIX tối giản). */
    private fun extractTarGz(pkg: File, dest: File) {
        var entries = 0
        var total = 0L
        GZIPInputStream(pkg.inputStream().buffered()).use { gz ->
            val hdr = ByteArray(512)
            while (true) {
                if (!readFully(gz, hdr)) break
                // A single all-zero header block ends the loop.
                if (hdr.all { it == 0.toByte() }) break                 // khối zero = hết archive
                val rawName = cstr(hdr, 0, 100)
                val prefix = cstr(hdr, 345, 155)
                // The ustar prefix field (offset 345, 155 bytes) is joined to the name with '/'.
                val entryName = if (prefix.isEmpty()) rawName else "$prefix/$rawName"
                // Size is octal text. For example, "00000001750" gives 1000. An empty or
                // unparsable field counts as 0.
                val size = cstr(hdr, 124, 12).trim().ifEmpty { "0" }.toLongOrNull(8) ?: 0L
                val typeFlag = hdr[156].toInt().toChar()
                // Data is padded to whole 512-byte blocks. For example, size 1000 gives blocks
                // 1024, with 24 bytes of padding.
                val blocks = (size + 511) / 512 * 512

                // The entry count and total use declared sizes and include entries that end up
                // skipped or are directories.
                entries++
                if (entries > MAX_ENTRIES) error("archive có quá ${MAX_ENTRIES} entry")
                if (size < 0) error("entry '$entryName' khai kích thước âm")
                total += size
                if (total > MAX_TOTAL_UNPACKED) error("tổng dung lượng sau giải nén vượt ${MAX_TOTAL_UNPACKED / (1024 * 1024)}MB")

                // Only regular files ('0', or NUL in old headers) and directories ('5') are
                // written. Links and every other type are skipped.
                when (typeFlag) {
                    '0', '\u0000' -> {
                        val out = safeEntryTarget(dest, entryName)
                        if (out == null) {
                            log.warn("TAR_ENTRY_SKIP đường dẫn không an toàn, bỏ qua: '$entryName'")
                            // The whole padded data area is skipped so the next read lands on the
                            // next header.
                            skipExactly(gz, blocks); continue
                        }
                        out.outputStream().buffered().use { os -> copyExactly(gz, os, size) }
                        skipExactly(gz, blocks - size)
                    }
                    '5' -> {  // directory entry: đi qua safeEntryTarget với "/x" để tạo thư mục một cách an toàn
                        // Appending "/x" makes entryName the parent, so a directory goes through
                        // the same path checks as a file.
                        safeEntryTarget(dest, "$entryName/x")?.parentFile?.mkdirs()
                        skipExactly(gz, blocks)
                    }
                    else -> { log.warn("TAR_ENTRY_SKIP loại '$typeFlag' không được phép, bỏ qua: '$entryName'"); skipExactly(gz, blocks) }
                }
            }
        }
        log.info("TAR_EXTRACTED $entries entry, ${total / (1024 * 1024)}MB → ${dest.name}")
    }

    /** Giải zip, chống path-traversal và giới hạn số entry / dung lượng giải nén. */
    private fun extractZip(pkg: File, dest: File) {
        var entries = 0
        var total = 0L
        ZipInputStream(pkg.inputStream().buffered()).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                entries++
                if (entries > MAX_ENTRIES) error("archive có quá ${MAX_ENTRIES} entry")
                // Zip directory entries count toward MAX_ENTRIES but add nothing to the total.
                if (e.isDirectory) { zin.closeEntry(); continue }
                val out = safeEntryTarget(dest, e.name)
                if (out == null) {
                    log.warn("ZIP_ENTRY_SKIP đường dẫn không an toàn, bỏ qua: '${e.name}'")
                    zin.closeEntry(); continue
                }
                out.outputStream().buffered().use { os ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = zin.read(buf)
                        if (n <= 0) break
                        // The zip total counts bytes actually inflated, not the declared size. It
                        // is checked per 64KB chunk before writing, so an oversized entry stops
                        // mid-write.
                        total += n
                        if (total > MAX_TOTAL_UNPACKED) error("tổng dung lượng sau giải nén vượt ${MAX_TOTAL_UNPACKED / (1024 * 1024)}MB")
                        os.write(buf, 0, n)
                    }
                }
                zin.closeEntry()
            }
        }
        log.info("ZIP_EXTRACTED $entries entry, ${total / (1024 * 1024)}MB → ${dest.name}")
    }

    private fun cstr(buf: ByteArray, off: Int, len: Int): String {
        var end = off
        val limit = off + len
        // The string stops at the first NUL. A field with no NUL uses all len bytes.
        while (end < limit && buf[end] != 0.toByte()) end++
        return String(buf, off, end - off, Charsets.US_ASCII)
    }

    /** Đọc đủ buf.size byte; trả về false khi EOF ngay từ đầu. */
    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) {
                // EOF exactly on a header boundary is a normal end. EOF partway through a header
                // is an error.
                if (off == 0) return false
                error("archive bị cắt giữa header tar (đọc được $off/${buf.size} byte)")
            }
            off += n
        }
        return true
    }

    private fun copyExactly(input: InputStream, out: OutputStream, count: Long) {
        val buf = ByteArray(64 * 1024)
        var left = count
        while (left > 0) {
            // Each read is capped at the bytes still owed, so the following header is never
            // consumed.
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) error("archive bị cắt: còn thiếu $left byte")
            out.write(buf, 0, n)
            left -= n
        }
    }

    private fun skipExactly(input: InputStream, count: Long) {
        val buf = ByteArray(64 * 1024)
        var left = count
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            // EOF while skipping ends quietly. The next readFully then returns false and the tar
            // loop stops.
            if (n < 0) return
            left -= n
        }
    }
}
