package vn.syreno.nvr.services

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.AppLogger.Module

/**
 * ============================================================================
 * EVENT CLIP SERVICE — Lưu clip + snapshot event vào disk
 * ============================================================================
 * Với mỗi event:
 *   1. Đợi PRE_SEC giây (đầu event) + POST_SEC giây (cuối event) đã được recorded
 *   2. ffmpeg cắt window đó từ VOD playback → /app/media/events/{slug}/{eventId}.mp4
 *   3. Snapshot: dùng JPG base64 gửi kèm, nếu không có thì ffmpeg extract 1 frame từ clip
 *      → /app/media/events/{slug}/{eventId}.jpg
 *   4. Update row aievents: clip_path, snapshot_path, clip_status="ready"
 */
object EventClipService {
  // Window quan sát quanh thời điểm event xuất hiện (giây)
  // Default 5s + 5s = 10s window.
  const val PRE_SEC: Long = 5
  const val POST_SEC: Long = 5

  // Thời gian thêm để recording kịp flush segment cuối xuống disk trước khi ffmpeg đọc.
  private const val FLUSH_BUFFER_SEC: Long = 20
  
  // Thời gian chờ tối đa trước khi xử lý 1 clip (2 phút)
  private const val MAX_WAIT_MS: Long = 120_000

  // Thư mục gốc cho evidence clip
  private const val EVENTS_ROOT = "/app/media/events"

  // SCOPE ở module level để launch coroutine
  // Sử dụng SupervisorJob để 1 job lỗi thì các job khác vẫn chạy
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  /**
   * Enqueue 1 event để xử lý bất đồng bộ, không block caller.
   */
  fun enqueue(
    eventId: String,
    slug: String,
    tsMs: Long,
    snapshotBase64: String? = null,
    boxPixel: List<Double>? = null,
  ) {
    scope.launch(block = EventClipServiceClipJob(eventId, slug, tsMs, snapshotBase64, boxPixel))
  }

  // Cache frame size theo slug — tránh probe lại mỗi event.
  private val frameSizeCache = java.util.concurrent.ConcurrentHashMap<String, Pair<Int, Int>>()
  
  // Xử lý 1 event: cắt clip, lưu snapshot, cập nhật DB
  internal suspend fun process(
    eventId: String,
    slug: String,
    tsMs: Long,
    snapshotBase64: String?,
    boxPixel: List<Double>? = null,
  ) {
    // Integer division drops the milliseconds. For example, tsMs = 12_999 gives tsSec = 12, so the
    // window is 7..17.
    val tsSec = tsMs / 1000
    val startSec = tsSec - PRE_SEC
    val endSec = tsSec + POST_SEC

    // Đợi đủ thời gian để recording flush segment kết thúc vào disk trước khi ffmpeg đọc.
    // Mốc: readyAt = event_ts + POST_SEC + FLUSH_BUFFER_SEC.
    val readyAtMs = (endSec + FLUSH_BUFFER_SEC) * 1000
    // The wait is capped at MAX_WAIT_MS and skipped when negative, so past events run at once. For
    // example, with tsMs = 1_000_000, endSec = 1005 and readyAt is 1_025_000 ms; at now =
    // 1_010_000 the wait is 15_000 ms.
    val waitMs = (readyAtMs - System.currentTimeMillis()).coerceAtMost(MAX_WAIT_MS)
    if (waitMs > 0) {
        AppLogger.info(Module.SYSTEM, "EVENT_CLIP", "WAIT", "id=$eventId waiting ${waitMs}ms for recording to flush")
        delay(waitMs)
    }

    val dir = File("$EVENTS_ROOT/$slug")
    val clipFile = File(dir, "$eventId.mp4")
    val snapFile = File(dir, "$eventId.jpg")
    // Both paths are checked before mkdirs, so a slug or eventId containing ".." that escapes
    // EVENTS_ROOT never creates a directory and ends as "failed".
    if (!isUnderEventsRoot(clipFile) || !isUnderEventsRoot(snapFile)) {
      AppLogger.warn(Module.SYSTEM, "EVENT_CLIP", "INVALID_PATH",
        "id=$eventId slug=$slug — path outside $EVENTS_ROOT")
      setStatus(eventId, "failed")
      return
    }
    dir.mkdirs()

    val vodUrl = PlaybackService.vodUrl(slug, startSec, endSec)

    // 1. Cắt clip — `-c copy` stream-copy, không re-encode (nhanh + không quality loss).
    //    `-movflags +faststart` để file có thể play ngay sau khi finalize (không seek cuối file).
    val clipOk = runFfmpeg(
      "id=$eventId clip",
      listOf("ffmpeg", "-y", "-i", vodUrl, "-c", "copy", "-movflags", "+faststart", clipFile.absolutePath)
    ) && clipFile.exists() && clipFile.length() > 0

    // On clip failure no snapshot is attempted and the row gets only clipStatus "failed".
    if (!clipOk) {
      AppLogger.warn(Module.SYSTEM, "EVENT_CLIP", "CLIP_EMPTY",
        "id=$eventId slug=$slug window=$startSec..$endSec — no recording?")
      setStatus(eventId, "failed")
      return
    }

    // 2. Snapshot — ưu tiên dùng JPG gửi kèm event, fallback ffmpeg nếu không có.
    val decoded = decodeBase64Jpeg(snapshotBase64)
    var snapOk = false
    if (decoded != null) {
      // A write failure leaves snapOk false, so the ffmpeg extraction below still runs.
      runCatching {
        snapFile.writeBytes(decoded)
      }.onSuccess {
        snapOk = true
        AppLogger.info(Module.SYSTEM, "EVENT_CLIP", "SNAP_BOX",
          "id=$eventId bytes=${decoded.size}")
      }.onFailure { t ->
        AppLogger.warn(Module.SYSTEM, "EVENT_CLIP", "SNAP_BOX_WRITE_FAIL",
          "id=$eventId err=${t.message}")
      }
    }
    if (!snapOk) {
      // Fallback: ffmpeg extract frame từ clip
      val snapOkFfmpeg = runFfmpeg(
        "id=$eventId snapshot",
        listOf(
          "ffmpeg", "-y", "-ss", PRE_SEC.toString(), "-i", clipFile.absolutePath,
          "-frames:v", "1", "-q:v", "2", snapFile.absolutePath,
        )
      )
      snapOk = snapOkFfmpeg && snapFile.exists() && snapFile.length() > 0
      if (snapOk) AppLogger.info(Module.SYSTEM, "EVENT_CLIP", "SNAP_EXTRACT",
        "id=$eventId self-extracted")
    }

    // Normalize bbox pixel sang normalized 0-1.
    // Nếu fail → bỏ bbox (null).
    val normalizedBox = boxPixel?.let { bp -> normalizeBox(slug, bp, eventId) }

    // 3. Update DB — clipStatus="ready", paths + bbox (nếu có)
    transaction {
      AIEvents.update({ AIEvents.id eq eventId }) {
        it[clipPath] = clipFile.absolutePath
        it[clipStatus] = "ready"
        // When no snapshot was produced, snapshotPath is left untouched rather than cleared.
        if (snapOk) it[snapshotPath] = snapFile.absolutePath
        if (normalizedBox != null) {
          it[boxX] = normalizedBox[0]
          it[boxY] = normalizedBox[1]
          it[boxW] = normalizedBox[2]
          it[boxH] = normalizedBox[3]
        }
      }
    }
    AppLogger.info(Module.SYSTEM, "EVENT_CLIP", "READY",
      "id=$eventId clip=${clipFile.length()}B snapshot=${if (snapOk) "yes" else "no"}")
  }

  /**
   * Normalize bbox pixel sang 0-1 theo frame size, áp calibration qua BoxCalibrationService.
   * Trả null nếu không lấy được frame size hoặc box sau calibrate nằm ngoài frame.
   *
   * Pipeline: pixel / frame × scale + offset = normalized.
   */
  private suspend fun normalizeBox(
    slug: String,
    boxPixel: List<Double>,
    eventId: String,
  ): List<Double>? {
    val resolved = resolveFrameSize(slug)
    if (resolved == null) {
      AppLogger.warn(Module.SYSTEM, "EVENT_CLIP", "BOX_NO_FRAME_SIZE",
        "id=$eventId slug=$slug")
      return null
    }
    val (fw, fh) = resolved

    // boxPixel must hold at least four values in the order x, y, w, h; a shorter list throws here.
    val x = boxPixel[0]; val y = boxPixel[1]
    val w = boxPixel[2]; val h = boxPixel[3]

    val calib = BoxCalibrationService.get(slug)
    val nx = (x / fw) * calib.scaleX + calib.offsetX
    val ny = (y / fh) * calib.scaleY + calib.offsetY
    val nw = (w / fw) * calib.scaleX
    val nh = (h / fh) * calib.scaleY

    // A box reaching exactly to the edge is kept. For example, with frame 1920x1080, x=960, w=960,
    // scale 1 and offset 0, nx + nw = 1.0 passes.
    if (nx < 0 || ny < 0 || nw <= 0 || nh <= 0 || nx + nw > 1.0 || ny + nh > 1.0) {
      AppLogger.warn(Module.SYSTEM, "EVENT_CLIP", "BOX_OUT_OF_FRAME",
        "id=$eventId slug=$slug frame=${fw}x${fh} box=$boxPixel norm=[$nx,$ny,$nw,$nh] — bỏ vẽ")
      return null
    }
    return listOf(nx, ny, nw, nh)
  }

  /**
   * Lấy frame size (dạng "WxH") cho 1 slug, cache lại để lần sau không probe nữa.
   * Thứ tự: cache → probe → null.
   */
  private suspend fun resolveFrameSize(slug: String): Pair<Int, Int>? {
    frameSizeCache[slug]?.let { return it }
    val out = withContext(Dispatchers.IO, EventClipServiceFrameSizeProbe(slug))
    val probed = out?.split("x")
    if (probed == null || probed.size != 2) return null
    val w = probed[0].toIntOrNull() ?: return null
    val h = probed[1].toIntOrNull() ?: return null
    // Zero or negative sizes are rejected because they would make the division in normalizeBox
    // produce infinity or NaN.
    if (w <= 0 || h <= 0) return null
    val pair = w to h
    // Only successful probes are cached, so a failed slug is probed again on its next event.
    frameSizeCache[slug] = pair
    return pair
  }

  /** Kiểm tra file nằm trong thư mục EVENTS_ROOT (sau khi resolve canonical path). */
  private fun isUnderEventsRoot(file: File): Boolean = runCatching {
    // A canonicalization error counts as outside the root.
    val root = File(EVENTS_ROOT).canonicalFile.toPath()
    file.canonicalFile.toPath().startsWith(root)
  }.getOrDefault(false)

  /** Ghi clipStatus cho event. */
  internal fun setStatus(eventId: String, status: String) = runCatching {
    transaction {
      AIEvents.update({ AIEvents.id eq eventId }) { it[clipStatus] = status }
    }
  }

  /** Decode base64 JPEG — accept cả raw base64 string hoặc data-URI dạng "data:image/...;base64,xxx". */
  private fun decodeBase64Jpeg(input: String?): ByteArray? {
    if (input == null) return null
    // Everything after the last comma is taken, which strips a data-URI prefix; input without a
    // comma is used whole. Blank input returns null.
    val raw = input.substringAfterLast(",").trim().ifBlank { return null }
    return try {
      val bytes = java.util.Base64.getDecoder().decode(raw)
      // An empty decode returns null, so the ffmpeg fallback is used instead.
      if (bytes.isEmpty()) null else bytes
    } catch (_: Throwable) { null }
  }

  /**
   * Chạy ffmpeg ở background I/O pool — caller không block.
   * Caller verify file output tồn tại + non-empty.
   */
  internal suspend fun runFfmpeg(tag: String, cmd: List<String>): Boolean {
    return withContext(Dispatchers.IO, EventClipServiceFfmpegRun(cmd, tag))
  }
}
