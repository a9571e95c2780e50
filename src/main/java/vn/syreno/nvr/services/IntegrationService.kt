/*
 * Keeps a single integration settings row and a per-IP connection log in the database, and turns
 * their state into runtime behaviour: Box credential checks, starting or stopping BoxEventClient,
 * and the RTSP URLs handed out. applyBoxClient and verifyBoxAuth each call readSettings, so a
 * change made by updateSettings takes effect on their next call. Connection rows are written by
 * recordConnection and touchConnection and read back by listConnections. RateLimiter keeps its
 * counts only in memory, separate from the database, so they reset when the process restarts.
 */
package vn.syreno.nvr.services

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import vn.syreno.nvr.models.IntegrationConnections
import vn.syreno.nvr.models.IntegrationSettings
import vn.syreno.nvr.plugins.hashPattern
import vn.syreno.nvr.plugins.verifyPattern
import vn.syreno.nvr.utils.NetUtils

/**
 * Tích hợp bên ngoài (Box, Frigate, …):
 *  - IntegrationSettings  (cấu hình user/pass + kết nối Box)
 *  - BoxEventClient       (khởi/dừng theo cấu hình)
 *  - IntegrationConnections (các kết nối đã ghi nhận) + rate limit theo IP
 *  - Các tiện ích dùng chung: lanIp, streamUrl, isFrigateReady
 */
object IntegrationService {

    // ----- Phiên bản & giới hạn -----
    const val PROTOCOL_VERSION = "1.2"
    const val MAX_CAMERAS      = 64

    const val RTSP_AUTH = false

    // ===== Cấu hình =====
    data class Settings(
        val enabled: Boolean,
        val username: String,
        val passwordHash: String,
        val passwordLen: Int,
        val boxIp: String,
        val boxPort: Int
    )

    /**
     * Settings live only in the row with id 1; if that row is missing, the defaults apply:
     * disabled, blank credentials and Box IP, and port 8088.
     */
    fun readSettings(): Settings = transaction {
        IntegrationSettings.selectAll().where { IntegrationSettings.id eq 1 }
            .firstOrNull()
            ?.let {
                Settings(
                    enabled = it[IntegrationSettings.enabled],
                    username = it[IntegrationSettings.username],
                    passwordHash = it[IntegrationSettings.passwordHash],
                    passwordLen = it[IntegrationSettings.passwordLen],
                    boxIp = it[IntegrationSettings.boxIp],
                    boxPort = it[IntegrationSettings.boxPort]
                )
            } ?: Settings(false, "", "", 0, "", 8088)
    }

    /** Cập nhật user/pass/IP Box. password null/blank = giữ mật khẩu cũ. */
    fun updateSettings(
        enabled: Boolean,
        username: String,
        password: String?,
        boxIp: String = "",
        boxPort: Int = 8088
    ): Any = transaction {
        // Whether this row exists decides between update and insert, so the table holds at most
        // one settings row.
        val existing = IntegrationSettings
            .selectAll().where { IntegrationSettings.id eq 1 }.firstOrNull()
        // A blank password counts as no password, so passing "" keeps the stored hash instead of
        // hashing an empty string.
        val newPw = password?.takeIf { it.isNotBlank() }
        val newHash = newPw?.let { hashPattern(it) }
        if (existing != null) {
            IntegrationSettings.update({ IntegrationSettings.id eq 1 }) {
                it[IntegrationSettings.enabled]      = enabled
                it[IntegrationSettings.username]     = username
                // The hash and the length are replaced only together, so passwordLen always
                // matches the hash it was stored with.
                if (newHash != null) {
                    it[IntegrationSettings.passwordHash] = newHash
                    // requireNotNull cannot throw here, because newHash is non-null only when
                    // newPw is.
                    it[IntegrationSettings.passwordLen]  = requireNotNull(newPw).length
                }
                it[IntegrationSettings.boxIp]        = boxIp
                it[IntegrationSettings.boxPort]      = boxPort
                // updatedAt takes the database clock on update; the insert branch does not set it.
                it[IntegrationSettings.updatedAt]    = CurrentDateTime
            }
        } else {
            IntegrationSettings.insert {
                it[IntegrationSettings.id]           = 1
                it[IntegrationSettings.enabled]      = enabled
                it[IntegrationSettings.username]     = username
                // An insert without a password stores an empty hash and length 0, which
                // verifyBoxAuth then rejects as Invalid.
                it[IntegrationSettings.passwordHash] = newHash ?: ""
                it[IntegrationSettings.passwordLen]  = newPw?.length ?: 0
                it[IntegrationSettings.boxIp]        = boxIp
                it[IntegrationSettings.boxPort]      = boxPort
            }
        }
    }

    // ===== Box client =====
    // Khởi/dừng BoxEventClient theo cấu hình Box hiện tại.
    fun applyBoxClient() {
        val cfg = readSettings()
        // The client runs only when integration is enabled and a Box IP is set; any other case
        // stops it, so disabling or clearing the IP shuts it down.
        if (cfg.enabled && cfg.boxIp.isNotBlank()) {
            BoxEventClient.start(cfg.boxIp, cfg.boxPort)
        } else {
            BoxEventClient.stop()
        }
    }

    // ===== Xác thực =====
    sealed class AuthResult {
        object Ok : AuthResult()
        object Disabled : AuthResult()    // Integration chưa bật
        object Invalid : AuthResult()    // user/pass sai
    }

    fun verifyBoxAuth(username: String, password: String): AuthResult {
        val cfg = readSettings()
        // The disabled check comes first, so a disabled integration answers Disabled even when the
        // credentials are wrong.
        if (!cfg.enabled) return AuthResult.Disabled
        if (cfg.username.isBlank() || cfg.passwordHash.isBlank()) {
            // Integration bật nhưng chưa cấu hình user/pass → không cho phép truy cập.
            return AuthResult.Invalid
        }
        // Only the first element of verifyPattern's pair is used; the username must also match
        // exactly, including case.
        val (ok, _) = verifyPattern(password, cfg.passwordHash)
        return if (username == cfg.username && ok) AuthResult.Ok else AuthResult.Invalid
    }

    // ===== Kết nối =====
    data class Connection(
        val ip: String,
        val username: String,
        val firstSeen: Long,
        val lastSeen: Long,
        val hitCount: Long,
        val lastEndpoint: String
    )

    /**
     * Ghi nhận 1 kết nối.
     */
    fun recordConnection(ip: String, username: String, endpoint: String) = transaction {
        /**
         * There is one row per IP. A repeat visit bumps hitCount from the value just read, for
         * example 4 to 5, and overwrites username and lastEndpoint; firstSeen is never changed
         * after insert.
         */
        val now = System.currentTimeMillis()
        val row = IntegrationConnections.selectAll().where { IntegrationConnections.ip eq ip }.firstOrNull()
        if (row != null) {
            IntegrationConnections.update({ IntegrationConnections.ip eq ip }) {
                it[IntegrationConnections.username] = username
                it[IntegrationConnections.lastSeen] = now
                it[IntegrationConnections.hitCount] = row[IntegrationConnections.hitCount] + 1
                it[IntegrationConnections.lastEndpoint] = endpoint
            }
        } else {
            IntegrationConnections.insert {
                it[IntegrationConnections.ip] = ip
                it[IntegrationConnections.username] = username
                it[IntegrationConnections.firstSeen] = now
                it[IntegrationConnections.lastSeen] = now
                it[IntegrationConnections.hitCount] = 1L
                it[IntegrationConnections.lastEndpoint] = endpoint
            }
        }
    }

    /** Cập nhật lastSeen + hitCount cho IP đã được ghi nhận; IP chưa có thì bỏ qua. */
    fun touchConnection(ip: String, endpoint: String): Unit = transaction {
        // Unlike recordConnection, this leaves username unchanged and never creates a row, so an
        // unknown IP returns without writing anything.
        val row = IntegrationConnections.selectAll().where { IntegrationConnections.ip eq ip }.firstOrNull() ?: return@transaction
        IntegrationConnections.update({ IntegrationConnections.ip eq ip }) {
            it[IntegrationConnections.lastSeen] = System.currentTimeMillis()
            it[IntegrationConnections.hitCount] = row[IntegrationConnections.hitCount] + 1
            it[IntegrationConnections.lastEndpoint] = endpoint
        }
    }

    fun listConnections(): List<Connection> = transaction {
        // All rows are loaded and then sorted in memory, newest lastSeen first.
        IntegrationConnections.selectAll().map {
            Connection(
                ip = it[IntegrationConnections.ip],
                username = it[IntegrationConnections.username],
                firstSeen = it[IntegrationConnections.firstSeen],
                lastSeen = it[IntegrationConnections.lastSeen],
                hitCount = it[IntegrationConnections.hitCount],
                lastEndpoint = it[IntegrationConnections.lastEndpoint]
            )
        }.sortedByDescending { it.lastSeen }
    }

    // ===== Tiện ích dùng chung =====
    /** IP LAN máy app. */
    fun lanIp(): String = NetUtils.lanIp()

    /** URL khớp luật Frigate dùng: rtsp:// host:8554/{camId}_main|_sub */
    fun streamUrl(channelId: String, sub: Boolean): String {
        val suffix = if (sub) "_sub" else "_main"
        return "rtsp://${lanIp()}:8554/$channelId$suffix"
    }

    /** Frigate đã sẵn sàng chưa (gọi endpoint version). */
    fun isFrigateReady(): Boolean = try {
        // The base URL comes from FRIGATE_URL when it is set, otherwise the local default, with
        // /api/version appended. Any 2xx reply counts as ready. Timeouts, refused connections and
        // bad URLs all end up in the catch and return false.
        val conn = (URL((System.getenv("FRIGATE_URL") ?: "http://127.0.0.1:5000") + "/api/version").openConnection() as HttpURLConnection)
        conn.connectTimeout = 2000
        conn.readTimeout = 2000
        conn.requestMethod = "GET"
        (conn.responseCode in 200..299).also { conn.disconnect() }
    } catch (e: Exception) { false }

    // ===== Rate limiting in-memory =====
    object RateLimiter {
        /**
         * This is a sliding window: at most 30 accepted requests per IP within any 60-second span.
         */
        private const val WINDOW_MS = 60_000L
        private const val MAX = 30
        private val hits = ConcurrentHashMap<String, ArrayDeque<Long>>() // ip → các dấu thời gian request

        /**
         * Trả về null nếu được phép (chưa vượt). Nếu vượt, trả số giây cần chờ (retryAfterSec).
         * Tự lọc dấu cũ khỏi sổ đếm.
         */
        fun check(ip: String): Long? {
            val now = System.currentTimeMillis()
            // Each IP has its own deque, and locking on that deque keeps trimming, counting and
            // appending atomic per IP without blocking other IPs.
            val dq = hits.getOrPut(ip) { ArrayDeque() }
            synchronized(dq) {
                // Bỏ timestamp ngoài cửa sổ
                while (dq.isNotEmpty() && now - dq.first() >= WINDOW_MS) dq.removeFirst()
                // The wait is measured from the oldest kept timestamp. For example, if the
                // earliest request was 45 s ago, then (60000-45000)/1000+1 = 16 seconds. The +1
                // rounds the integer division up, so the reply is never 0.
                if (dq.size >= MAX) {
                    val earliest = dq.first()
                    val wait = (WINDOW_MS - (now - earliest)) / 1000 + 1
                    return wait.coerceAtLeast(1)
                }
                // Only accepted requests are recorded, so rejected attempts do not push the window
                // further out.
                dq.addLast(now)
                return null
            }
        }
    }
}
