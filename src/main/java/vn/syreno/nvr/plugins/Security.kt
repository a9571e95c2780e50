package vn.syreno.nvr.plugins

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.session
import io.ktor.server.response.respond
import io.ktor.server.sessions.Sessions
import io.ktor.server.sessions.cookie
import io.ktor.server.sessions.get
import io.ktor.server.sessions.set
import io.ktor.server.sessions.sessions
import io.ktor.server.application.call
import java.security.MessageDigest

private val securityLog = org.slf4j.LoggerFactory.getLogger("Security")

/** Khóa ký cookie session: env SESSION_SECRET (chuỗi UTF-8) > file đã lưu (hex) > random mới (lưu vào data/session_secret). */
private fun sessionSignKey(): ByteArray {
    // The environment secret is used as raw UTF-8 bytes, while the file holds hex.
    System.getenv("SESSION_SECRET")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.toByteArray() }
    val path = System.getenv("SESSION_SECRET_PATH") ?: "data/session_secret"
    val f = java.io.File(path)
    if (f.exists()) {
        // An unreadable or empty hex file falls through to a new random key, which then overwrites
        // the file.
        runCatching { io.ktor.util.hex(f.readText().trim()) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    runCatching {
        f.parentFile?.mkdirs()
        f.writeText(io.ktor.util.hex(key))
        // 600-like: readable/writable by owner only
        f.setReadable(false, false); f.setReadable(true, true)
        f.setWritable(false, false); f.setWritable(true, true)
    }.onFailure { securityLog.warn("Could not persist session key (${it.message}); using in-memory key (sessions reset on restart).") }
    return key
}

fun Application.configureSecurity() {
    val sessionKey = sessionSignKey()
    install(Sessions) {
        cookie<UserSession>("NVR_SESSION") {
            cookie.path = "/"
            cookie.maxAgeInSeconds = 86400
            cookie.httpOnly = true
            cookie.extensions["SameSite"] = "lax"
            transform(io.ktor.server.sessions.SessionTransportTransformerMessageAuthentication(sessionKey))
        }
    }

    // Sliding Session: làm mới issuedAt khi phiên đã tồn tại hơn 1 tiếng, chưa quá hạn 24 tiếng (maxAge cookie).
    intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
        call.sessions.get<UserSession>()?.let { session ->
            if (System.currentTimeMillis() - session.issuedAt in 3600_001L..86400_000L) { // 1 tiếng = 3600 giây
                call.sessions.set(session.copy(issuedAt = System.currentTimeMillis()))
            }
        }
    }

    install(Authentication) {
        session<UserSession>("auth-session") {
            validate { session ->
                if (session.id.isNotEmpty() && System.currentTimeMillis() - session.issuedAt <= 86400_000L) session else null
            }
            challenge {
                call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Unauthorized"))
            }
        }
    }
}

/**
 * Băm chuỗi đầu vào với một muối tĩnh để bảo mật tầng lưu trữ.
 * Lưu ý: Hàm này dùng cho các mật khẩu đơn giản hoặc giá trị băm cũ.
 */
fun hashString(input: String): String {
    val salt = "YOUR_STATIC_SALT_HERE" // Muối bảo mật tầng ứng dụng
    val digest = MessageDigest.getInstance("SHA-256")
    val bytes = digest.digest("$input$salt".toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Băm mật khẩu hoặc mã PIN bằng BCrypt.
 * Hàm này tự động sinh salt ngẫu nhiên và trả về chuỗi băm an toàn.
 */
fun hashPattern(pattern: String): String {
    val hasher = at.favre.lib.crypto.bcrypt.BCrypt.withDefaults()
    return hasher.hashToString(12, pattern.toCharArray())
}

/**
 * Kiểm tra tính đúng đắn của đầu vào so với giá trị đã lưu.
 * Hỗ trợ cả BCrypt (bắt đầu bằng $2) và SHA-256 (legacy).
 * Trả về Pair(isCorrect, isLegacy)
 */
fun verifyPattern(input: String, stored: String): Pair<Boolean, Boolean> {
    // BCrypt strings start with "$2". Anything else is compared as a SHA-256 hex digest.
    return if (stored.startsWith("$2")) {
        val verifyer = at.favre.lib.crypto.bcrypt.BCrypt.verifyer()
        Pair(verifyer.verify(input.toCharArray(), stored).verified, false)
    } else {
        val legacyMatch = hashString(input) == stored
        // The legacy flag is true only on a successful match, so a failed check never reports
        // legacy.
        Pair(legacyMatch, legacyMatch)
    }
}
