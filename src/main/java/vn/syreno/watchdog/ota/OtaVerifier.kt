package vn.syreno.watchdog.ota

import java.io.File
import java.io.InputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.Serializable
import org.slf4j.LoggerFactory

/**
 * Xác thực manifest OTA bằng Ed25519.
 *
 * Quy tắc cứng: KHÔNG trusted key khớp chữ ký → từ chối. Keyring rỗng
 * → luôn từ chối (không có gì để đối chiếu).
 *
 * [VerifiedManifest] giữ (rawBytes, sha256) chụp ĐÚNG lúc verify.
 * [VerifiedManifest.sameBytesAs] để caller đối chiếu đúng byte đã ký.
 */
object OtaVerifier {

    private val log = LoggerFactory.getLogger("OtaVerifier")
    private const val ED25519_SIG_LEN = 64

    /** Giới hạn kích thước manifest.json khi verify. */
    const val MAX_MANIFEST_BYTES = 256 * 1024

    data class TrustedKey(val keyId: String, val label: String, val key: PublicKey)

    sealed interface Result {
        data class Ok(val verified: VerifiedManifest) : Result
        data class Rejected(val code: String, val reason: String) : Result
    }

    class VerifiedManifest private constructor(
        val manifest: OtaManifest,
        /** keyId khớp thật (KHÔNG phải keyId tự khai trong .sig — chỉ dùng tra cứu). */
        val keyId: String,
        val rawBytes: ByteArray,
    ) {
        /**
         * Computed once, on first access.
         */
        val rawSha256: String by lazy { OtaVerifier.sha256Hex(rawBytes) }

        /** So sánh hằng-thời-gian với ĐÚNG byte đã ký. */
        fun sameBytesAs(other: ByteArray): Boolean =
            MessageDigest.isEqual(rawBytes, other)

        companion object {
            fun create(m: OtaManifest, keyId: String, raw: ByteArray) =
                VerifiedManifest(m, keyId, raw)
        }
    }

    /**
     * Nạp keyring: mọi file `*.pub` trong [dir], PEM X.509 SubjectPublicKeyInfo,
     * thuật toán Ed25519. keyId = 8 hex đầu của SHA-256(DER khoá) — tự rút ra
     * từ key bytes, KHÔNG phải trường tự-khai.
     * Khoá hỏng → log + bỏ qua (không kill cả keyring vì 1 file lỗi).
     */
    fun loadKeyring(dir: File): List<TrustedKey> {
        if (!dir.isDirectory) {
            log.error("KEYRING_MISSING thư mục khoá tin cậy không tồn tại: ${dir.absolutePath}")
            return emptyList()
        }
        // Sorting by name gives a fixed keyring order. A null from listFiles gives an empty
        // keyring.
        val keys = dir.listFiles { f -> f.isFile && f.name.endsWith(".pub") }
            ?.sortedBy { it.name }
            ?.mapNotNull { f ->
                runCatching {
                    parsePublicKeyPem(f.readText(), label = f.nameWithoutExtension)
                }.onFailure {
                    log.error("KEYRING_BAD_KEY bỏ qua ${f.name}: ${it.message}")
                }.getOrNull()
            }.orEmpty()
        if (keys.isEmpty()) {
            log.error("KEYRING_EMPTY không nạp được khoá nào từ ${dir.absolutePath} — mọi gói OTA sẽ bị từ chối")
        } else {
            log.info("KEYRING_LOADED ${keys.size} khoá: ${keys.joinToString { "${it.label}(${it.keyId})" }}")
        }
        return keys
    }

    fun parsePublicKeyPem(pem: String, label: String): TrustedKey {
        // Header and footer lines starting with "-----" are dropped, and the remaining trimmed
        // lines are joined into one base64 body.
        val b64 = pem.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("-----") }
            .joinToString("")
        require(b64.isNotEmpty()) { "PEM rỗng hoặc thiếu thân base64" }
        val der = try {
            Base64.getDecoder().decode(b64)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("thân PEM không phải base64 hợp lệ: ${e.message}")
        }
        val key = try {
            KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(der))
        } catch (e: Exception) {
            throw IllegalArgumentException(
                "không phải khoá công khai Ed25519 (${e.javaClass.simpleName}: ${e.message})"
            )
        }
        // The keyId comes from the key bytes, so one key saved under two file names gets the same
        // keyId.
        return TrustedKey(keyId = keyIdOf(der), label = label, key = key)
    }

    /** keyId = 8 hex đầu SHA-256 của DER khoá công khai. */
    fun keyIdOf(der: ByteArray): String = sha256Hex(der).take(8)

    /**
     * Xác thực. (manifestBytes = byte raw của manifest.json; sigFileBytes =
     * byte raw của manifest.json.sig dạng JSON {keyId, alg, sig}).
     */
    fun verify(
        manifestBytes: ByteArray,
        sigFileBytes: ByteArray,
        keyring: List<TrustedKey>,
    ): Result {
        // Rejected first, whatever the manifest or signature contain.
        if (keyring.isEmpty()) return Result.Rejected(
            "NO_TRUSTED_KEY",
            "keyring rỗng — không có khoá nào để đối chiếu"
        )
        // Checked before any decoding, so oversized input costs no parsing work. The limit is 256
        // * 1024 = 262144 bytes, and empty input is rejected.
        if (manifestBytes.isEmpty() || manifestBytes.size > MAX_MANIFEST_BYTES) {
            return Result.Rejected(
                "MANIFEST_SIZE",
                "manifest.json kích thước bất thường: ${manifestBytes.size} byte " +
                    "(cho phép 1..$MAX_MANIFEST_BYTES)"
            )
        }

        val sigFile = try {
            OtaManifest.json.decodeFromString<SigFile>(sigFileBytes.decodeToString())
        } catch (e: Exception) {
            return Result.Rejected(
                "SIG_MALFORMED", "manifest.json.sig không đọc được: ${e.message}"
            )
        }
        // The match is exact and case-sensitive. SigFile fields default to "", so a missing alg is
        // rejected here.
        if (sigFile.alg != "ed25519") return Result.Rejected(
            "SIG_ALG", "thuật toán chữ ký không hỗ trợ: '${sigFile.alg}' (chỉ nhận ed25519)"
        )
        val sigRaw = try {
            Base64.getDecoder().decode(sigFile.sig.trim())
        } catch (e: IllegalArgumentException) {
            return Result.Rejected("SIG_MALFORMED", "trường sig không phải base64: ${e.message}")
        }
        // An Ed25519 signature is always 64 bytes. Other lengths are rejected before any key is
        // tried.
        if (sigRaw.size != ED25519_SIG_LEN) return Result.Rejected(
            "SIG_MALFORMED", "chữ ký dài ${sigRaw.size} byte, Ed25519 phải đúng $ED25519_SIG_LEN"
        )

        // Ưu tiên khoá có keyId khai trong .sig (chỉ THỬ TRƯỚC); luôn fallback
        // vét cạn keyring — tin chữ ký toán học, không tin trường tự khai.
        val ordered = keyring.sortedByDescending { it.keyId == sigFile.keyId }
        for (tk in ordered) {
            // An exception from one key counts as a mismatch and the loop moves on to the next
            // key.
            val ok = try {
                Signature.getInstance("Ed25519").run {
                    initVerify(tk.key); update(manifestBytes); verify(sigRaw)
                }
            } catch (e: Exception) {
                log.warn("SIG_VERIFY_ERROR khoá ${tk.label}(${tk.keyId}): ${e.javaClass.simpleName}: ${e.message}")
                false
            }
            if (ok) {
                // The manifest is parsed only after a signature has matched, so JSON from unsigned
                // bytes is never decoded. A parse failure returns at once, because other keys
                // would be checking the same bytes.
                val m = try {
                    OtaManifest.json.decodeFromString<OtaManifest>(manifestBytes.decodeToString())
                } catch (e: Exception) {
                    return Result.Rejected(
                        "MANIFEST_MALFORMED",
                        "chữ ký hợp lệ (khoá ${tk.label}) nhưng manifest không parse được: ${e.message}"
                    )
                }
                if (m.schema != OtaManifest.SUPPORTED_SCHEMA) return Result.Rejected(
                    "SCHEMA_UNSUPPORTED",
                    "manifest schema=${m.schema}, watchdog này chỉ đọc schema=1"
                )
                log.info(
                    "SIG_OK manifest version=${m.version} model=${m.model} " +
                        "khoá=${tk.label}(${tk.keyId})"
                )
                // The stored keyId is the one from the key that verified, never sigFile.keyId. The
                // stored bytes are exactly what was verified, which is what sameBytesAs compares
                // against.
                return Result.Ok(VerifiedManifest.create(m, tk.keyId, manifestBytes))
            }
        }
        return Result.Rejected(
            "SIG_INVALID",
            "chữ ký không khớp bất kỳ khoá tin cậy nào (đã thử ${keyring.size}: " +
                keyring.joinToString { it.keyId } + "; file .sig khai keyId=${sigFile.keyId})"
        )
    }

    /** Nội dung manifest.json.sig: {keyId, alg, sig}. */
    @Serializable
    data class SigFile(
        val keyId: String = "",
        val alg: String = "",
        val sig: String = "",
    )

    // region SHA-256 (streaming)

    fun sha256Hex(bytes: ByteArray): String =
        toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sha256Hex(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // read returns -1 at end of stream, which ends the loop.
            if (n <= 0) break
            md.update(buf, 0, n)
        }
        return toHex(md.digest())
    }

    fun sha256Hex(file: File): String =
        file.inputStream().buffered().use { sha256Hex(it) }

    /** Đối chiếu 2 hash hex, so sánh hằng-thời-gian. */
    fun hashEquals(a: String, b: String): Boolean {
        // A blank hash never matches anything, not even another blank.
        if (a.isBlank() || b.isBlank()) return false
        // Trimmed and lowercased first, so "AB12" matches "ab12 ".
        return MessageDigest.isEqual(
            a.trim().lowercase().toByteArray(Charsets.UTF_8),
            b.trim().lowercase().toByteArray(Charsets.UTF_8)
        )
    }

    private fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xff
            // High nibble first, so the byte 0x3f becomes "3f".
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0x0f])
        }
        return sb.toString()
    }

    // endregion
}
