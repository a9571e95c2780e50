package vn.syreno.watchdog.ota

import java.io.File
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Lưu OTA state lên đĩa dạng JSON.
 */
class OtaStateStore(private val file: File) {

    private val log = LoggerFactory.getLogger("OtaState")

    private val json = Json {
        prettyPrint = true
        // Extra fields in the file are ignored instead of sending it down the corrupt path.
        ignoreUnknownKeys = true
    }

    /**
     * Đọc state từ đĩa. Không có file → `OtaState()` trắng.
     *
     * Hỏng → chép file hỏng sang `<tên file>.corrupt.<ts>` rồi trả `OtaState()` trắng;
     * sàn chống hạ cấp khi đó bị mất và phải đặt lại bằng tay.
     */
    fun load(): OtaState {
        if (!file.exists()) {
            log.info("STATE_INIT chưa có ${file.absolutePath} — khởi tạo trạng thái trắng")
            return OtaState()
        }
        return try {
            json.decodeFromString<OtaState>(file.readText())
        } catch (e: Exception) {
            // The millisecond suffix stops earlier corrupt copies from being overwritten.
            val bak = File(file.parentFile, "${file.name}.corrupt.${System.currentTimeMillis()}")
            // A failed copy does not stop loading; a blank state is still returned.
            runCatching { file.copyTo(bak, overwrite = true) }
            log.error(
                "STATE_CORRUPT ${file.name} không parse được (${e.message}) — đã lưu bản lỗi tại " +
                    "${bak.name}. SÀN CHỐNG HẠ CẤP bị mất, cần đặt lại floorVersion bằng tay!"
            )
            OtaState()
        }
    }

    /**
     * Ghi file tạm rồi đổi tên sang file chính, để file chính không bị ghi dở.
     */
    fun save(state: OtaState) {
        file.parentFile?.mkdirs()
        // The temp file sits in the target's directory so the rename stays on one filesystem. A
        // tmp left by an earlier failed save is overwritten.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(state))
        if (!tmp.renameTo(file)) {
            // renameTo có thể thất bại trên một số hệ file; rơi về chép đè.
            // Lỗi thật sẽ văng thẳng ra ngoài, KHÔNG nuốt.
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Ghi nhận một lần cài xong (COMMITTED). Đây là chỗ duy nhất trong lớp này
     * đẩy sàn chống hạ cấp đi tới.
     *
     * `floorVersion` lấy bản cao hơn giữa sàn cũ và [toVersion], nên sàn không bị kéo xuống.
     */
    fun commit(state: OtaState, toVersion: String, detail: String): OtaState {
        val now = Instant.now().toString()
        // Keeps the higher of the old floor and toVersion, e.g. floor 2.3.0 with install 2.1.0
        // leaves 2.3.0. If neither parses, the raw toVersion becomes the floor.
        val newFloor = listOfNotNull(state.floorParsed, OtaVersion.parseOrNull(toVersion))
            .maxOrNull()?.raw ?: toVersion
        // History keeps only the newest HISTORY_LIMIT entries and drops the oldest first.
        val next = state.copy(
            installedVersion = toVersion,
            floorVersion = newFloor,
            outcome = "COMMITTED",
            updatedAt = now,
            history = (state.history + OtaHistoryEntry(
                at = now, fromVersion = state.installedVersion, toVersion = toVersion,
                outcome = "COMMITTED", detail = detail
            )).takeLast(OtaState.HISTORY_LIMIT)
        )
        // Saved before returning, so if the write throws the caller never gets the new state.
        save(next)
        log.info("STATE_COMMIT installed=$toVersion floor=$newFloor")
        return next
    }

    /**
     * Ghi nhận một lần cài THẤT BẠI. KHÔNG đụng tới `floorVersion`.
     */
    fun recordFailure(state: OtaState, toVersion: String, outcome: String, detail: String): OtaState {
        val now = Instant.now().toString()
        val next = state.copy(
            outcome = outcome,
            updatedAt = now,
            history = (state.history + OtaHistoryEntry(
                at = now, fromVersion = state.installedVersion, toVersion = toVersion,
                outcome = outcome, detail = detail
            )).takeLast(OtaState.HISTORY_LIMIT)
        )
        save(next)
        log.warn(
            "STATE_FAILURE outcome=$outcome to=$toVersion floor giữ nguyên=${state.floorVersion} " +
                "— $detail"
        )
        return next
    }
}
