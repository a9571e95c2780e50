package vn.syreno.nvr.services

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.utils.AppLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Poll Frigate /api/stats để biết camera có online (đang nhận frame) hay không.
 * Dùng /api/stats (camera_fps).
 *
 * Per-channel state machine (bền, chống nhấp nháy):
 *  - Đọc camera_fps ở đây; accumulate silence timer (lastFrameAt[channelId]).
 *  - ONLINE khi fps > 0 duy trì ≥10 s liên tục (frameStreakSince).
 *  - OFFLINE khi fps = 0 yên lặng ≥30 s VÀ Frigate uptime ≥ 30 s.
 *  - Layer 1: không đổi state trong vòng 60 s sau lần publish trước (publishedAt).
 *  - Restart-hold: khi Frigate vừa restart → không công bố offline ít nhất
 *    30 s VÀ cho đến khi uptime Frigate ≥ 30 s.
 *
 * Consumers gọi [isOnline] / [stateOf] thay vì poll Frigate riêng.
 */
object StreamOnlineTracker {

    internal const val POLL_MS = 2_000L
    private const val OFFLINE_AFTER_MS = 30_000L        // fps=0 yên lặng này lâu → offline
    private const val ONLINE_STABLE_MS = 10_000L        // fps>0 liên tục này lâu mới công bố online
    private const val TRUST_UPTIME_SEC = 30L            // chỉ tin fps=0 sau khi Frigate đã sống ≥ mức này
    private const val RESTART_HOLD_MS = 30_000L         // giữ trạng thái tối thiểu sau restart
    private const val MIN_DWELL_MS = 60_000L            // camera phải giữ trạng thái ít nhất bao lâu mới chuyển tiếp (chống nhấp nháy)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private val http = HttpClient(CIO) { engine { requestTimeout = 5_000 } }
    private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Đọc FRIGATE_URL mỗi lần dùng, mặc định 127.0.0.1:5000. */
    private fun getFrigateUrl(): String =
        System.getenv("FRIGATE_URL") ?: "http://127.0.0.1:5000"

    /** Lần gần nhất poll thấy camera có frame (ms) — cơ sở phát hiện im lặng. */
    internal val lastFrameAt = ConcurrentHashMap<String, Long>()
    /** Mốc bắt đầu liên tục có frame hiện tại — dùng xác nhận ONLINE ổn định. */
    private val frameStreakSince = ConcurrentHashMap<String, Long>()
    /** Trạng thái ĐANG CÔNG BỐ cho consumer (true=online). */
    private val published = ConcurrentHashMap<String, Boolean>()
    /** Mốc lần gần nhất đổi published — chống nhấp nháy. */
    internal val publishedAt = ConcurrentHashMap<String, Long>()

    /** Đến mốc này Frigate được xem là ổn hơn (sau restart + warm-up). Tránh báo oan lúc restart. */
    @Volatile internal var holdUntilMs: Long = 0L
    /** Thời điểm Frigate stats bắt đầu không dùng được (0 = đang OK). */
    @Volatile private var statsDownSince: Long = 0L

    fun start() {
        // A second call while a job exists does nothing and does not reset holdUntilMs.
        if (job != null) return
        // Khởi động lạnh: chưa báo offline tới khi hết cửa sổ giữ và Frigate sống ≥30s.
        holdUntilMs = System.currentTimeMillis() + RESTART_HOLD_MS
        AppLogger.info(AppLogger.Module.SYSTEM, "INTEGRATION", "ONLINE_TRACKER_START",
            "poll=${POLL_MS}ms offlineAfter=${OFFLINE_AFTER_MS}ms onlineStable=${ONLINE_STABLE_MS}ms trustUptime=${TRUST_UPTIME_SEC}s dwell=${MIN_DWELL_MS}ms source=frigate_stats")
        job = scope.launch(block = StreamOnlineTrackerPollLoop())
    }

    fun stop() { job?.cancel(); job = null }

    internal suspend fun pollOnce() {
        // Cameras with a null channelId are left out and cannot be tracked.
        val channelToSlug = transaction {
            Cameras.selectAll().mapNotNull { row ->
                (row[Cameras.channelId] ?: return@mapNotNull null) to row[Cameras.slug]
            }.toMap()
        }
        val now = System.currentTimeMillis()
        val stats = frigateStats()
        // An empty camera map while the DB has cameras is treated as unusable stats, like a failed
        // request. With no cameras in the DB, an empty map is normal.
        if (stats == null || (stats.slugFps.isEmpty() && channelToSlug.isNotEmpty())) {
            // Frigate stats không dùng được → GIỮ NGUYÊN trạng thái đang công bố.
            // Log 1 lần khi mới xuống.
            if (statsDownSince == 0L) {
                statsDownSince = now
                AppLogger.info(AppLogger.Module.SYSTEM, "INTEGRATION", "ONLINE_TRACKER_HOLD",
                    "Frigate stats không dùng được — giữ nguyên trạng thái camera đang công bố")
            }
            // Returning before cleanup and decisions leaves every published state and timer
            // untouched while stats are down.
            return
        }
        if (statsDownSince != 0L) {
            AppLogger.info(AppLogger.Module.SYSTEM, "INTEGRATION", "ONLINE_TRACKER_RESUME",
                "Frigate stats trở lại sau ${(now - statsDownSince) / 1000}s (uptime=${stats.uptimeSec}s)")
            statsDownSince = 0L
        }

        // Both must hold. For example, uptime 45 s but 10 s still left in the hold window means
        // zero fps is not yet trusted.
        val trustZeroFps = stats.uptimeSec >= TRUST_UPTIME_SEC && now >= holdUntilMs

        // Dọn dẹp: xóa state của camera đã bị xóa trong DB khỏi in-memory maps.
        (lastFrameAt.keys + published.keys + frameStreakSince.keys + publishedAt.keys)
            .filter { it !in channelToSlug }.forEach {
                lastFrameAt.remove(it); published.remove(it)
                frameStreakSince.remove(it); publishedAt.remove(it)
            }

        channelToSlug.forEach { (channelId, slug) ->
            val fps = slugFpsOf(stats, slug) ?: return@forEach // slug vắng mặt trong stats → skip
            // Cập nhật lastFrameAt + frameStreakSince
            val prev = published[channelId]
            if (fps > 0.0) {
                lastFrameAt[channelId] = now
                // putIfAbsent keeps the start of the current streak, so streakMs grows across
                // polls. It resets only when fps reaches zero.
                frameStreakSince.putIfAbsent(channelId, now)
            } else {
                frameStreakSince.remove(channelId) // reset streak khi im lặng hoàn toàn
            }
            // Quyết định trạng thái MỚI
            val streakMs = frameStreakSince[channelId]?.let { now - it } ?: 0L
            // For example, a last frame at now − 31 000 ms gives silentMs 31 000, just over
            // OFFLINE_AFTER_MS.
            val silentMs = now - (lastFrameAt[channelId] ?: 0L)
            val want: Boolean? = when {
                // A first frame publishes online at once when nothing is published yet (prev null)
                // or already online; only recovery from offline needs 10 s of unbroken frames.
                fps > 0 && (prev != false || streakMs >= ONLINE_STABLE_MS) -> true
                // A channel never seen with frames has no lastFrameAt, so silentMs equals now and
                // passes the 30 s test; it still waits for trustZeroFps.
                fps <= 0.0 && silentMs > OFFLINE_AFTER_MS && trustZeroFps -> false
                else -> null // hysteresis / chưa đủ bằng chứng — GIỮ NGUYÊN prev
            }
            // Layer 1: chỉ cho phép chuyển khi camera đã giữ trạng thái ít nhất MIN_DWELL_MS kể
            // từ lần publish trước. Cold start (prev=null) publish ngay, không bị gate này chặn.
            if (want != null && want != prev) {
                // A missing publishedAt counts as 0, so it never blocks. Skipping here keeps
                // lastFrameAt and frameStreakSince updated, so the change is retried on later
                // polls once 60 s have passed.
                if (prev != null && (now - (publishedAt[channelId] ?: 0L)) < MIN_DWELL_MS) return@forEach
                published[channelId] = want
                publishedAt[channelId] = now
                AppLogger.info(AppLogger.Module.SYSTEM, "INTEGRATION", "ONLINE_TRACKER_CHANGE",
                    "ch$channelId ($slug) ${if (prev==null) "unknown" else if (prev) "online" else "offline"} → ${if (want) "online" else "offline"} fps=$fps silent=${silentMs/1000}s")
            }
        }
    }

    /**
     * Gọi khi Frigate vừa bị signal restart.
     * Tạm không báo camera offline đủ lâu để Frigate khởi động xong, không báo oan.
     */
    fun noteFrigateRestart(reason: String) {
        // Each call starts the 30 s window again from now rather than adding to what is left.
        holdUntilMs = System.currentTimeMillis() + RESTART_HOLD_MS
        AppLogger.info(AppLogger.Module.SYSTEM, "INTEGRATION", "ONLINE_TRACKER_RESTART_HOLD",
            "reason=$reason hold=${RESTART_HOLD_MS}ms (+ chờ uptime≥${TRUST_UPTIME_SEC}s) — tạm không báo camera offline")
    }

    /** Đang trong cửa sổ restart hoặc Frigate stats không dùng được. */
    fun isHolding(): Boolean = System.currentTimeMillis() < holdUntilMs || statsDownSince != 0L

    /**
     * Trạng thái đang CÔNG BỐ (sự thật sau debounce + restart-hold).
     * null = tracker chưa có bằng chứng (Frigate không dùng được / vừa cold start) → consumer KHÔNG
     * nên kết luận gì (không offline giả). true/false = state đã hoà giải.
     */
    fun stateOf(channelId: String): Boolean? = published[channelId]

    /** Phẳng hoá về boolean cho consumer đơn giản: chưa rõ → coi là online (không báo bậy). */
    fun isOnline(channelId: String): Boolean = published[channelId] ?: true

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Snapshot từ /api/stats: uptime + fps hiện tại theo từng slug camera. */
    internal data class FrigateStats(val uptimeSec: Long, val slugFps: Map<String, Double>)

    /** camera_fps mới nhất từ /api/stats; null nếu không có dữ liệu. */
    private fun slugFpsOf(stats: FrigateStats, slug: String): Double? = stats.slugFps[slug]

    /**
     * Poll /api/stats.
     * Trả uptime + camera_fps theo từng camera. Trả null QUA mọi lỗi (Frigate chết / timeout).
     */
    internal suspend fun frigateStats(): FrigateStats? = try {
        val resp = http.request("${getFrigateUrl()}/api/stats") { method = HttpMethod.Get }
        if (resp.status.value !in 200..299) null
        else {
            val obj = lenientJson.parseToJsonElement(resp.bodyAsText()).jsonObject
            // This return leaves frigateStats with null, not only the else branch.
            val cameras = obj["cameras"]?.jsonObject ?: return null
            // A missing uptime becomes 0, which keeps trustZeroFps false, so no camera is
            // published offline.
            val uptime = obj["service"]?.jsonObject?.get("uptime")?.jsonPrimitive?.longOrNull ?: 0L
            FrigateStats(
                uptimeSec = uptime,
                slugFps = cameras.mapValues { (_, info) ->
                    info.jsonObject["camera_fps"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                }
            )
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
}
