/*
 * Keeps the current OTA status in memory and rewrites the whole JSON file after every change.
 * begin starts a fresh status and log, while phase, note, setVersion and idle copy the current
 * status with new fields and then call write. The log keeps only the newest OtaStatus.LOG_LIMIT
 * stamped lines. load replaces the in-memory status with the file's contents.
 */
package vn.syreno.watchdog.ota

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Bộ ghi trạng thái OTA ra [file].
 * Mỗi lần chuyển phase → ghi lại cả file atomic (write temp →rename). Giữ tối đa 200 dòng log.
 */
class OtaStatusWriter(private val file: File) {
    private val log: Logger = LoggerFactory.getLogger("OtaStatus")
    private val json = Json { prettyPrint = true; encodeDefaults = true }

    private var status: OtaStatus = OtaStatus()

    fun snapshot(): OtaStatus = status

    fun begin(requestId: String, trigger: String, version: String, message: String) {
        val now = Instant.now().toString()
        status = OtaStatus(
            state = OtaPhase.ACQUIRING.name,
            version = version,
            progress = OtaPhase.ACQUIRING.progress,
            message = message,
            requestId = requestId,
            trigger = trigger,
            startedAt = now,
            updatedAt = now,
            log = listOf(stamp(message)),
        )
        write()
    }

    fun phase(p: OtaPhase, detail: String, errorCode: String = "") {
        status = status.copy(
            state = p.name,
            progress = p.progress,
            message = detail,
            updatedAt = Instant.now().toString(),
            errorCode = if (errorCode.isNotBlank()) errorCode else if (p.terminal && p != OtaPhase.COMMITTED) status.errorCode else "",
            log = (status.log + stamp("[${p.name}] $detail")).takeLast(OtaStatus.LOG_LIMIT),
        )
        write()
        "PHASE ${p.name} ${status.version} — $detail".let { msg ->
            if (p == OtaPhase.ROLLBACK_FAILED) log.error(msg) else log.info(msg)
        }
    }

    /** Đổi version hiển thị. Không đụng state. */
    fun setVersion(v: String) {
        // A blank or unchanged version returns early, so updatedAt does not move and nothing is
        // written.
        if (v.isBlank() || status.version == v) return
        status = status.copy(version = v, updatedAt = Instant.now().toString())
        write()
    }

    /** Ghi thêm 1 dòng log phụ (không đổi state). */
    fun note(detail: String) {
        status = status.copy(
            updatedAt = Instant.now().toString(),
            log = (status.log + stamp(detail)).takeLast(OtaStatus.LOG_LIMIT),
        )
        write()
    }

    fun idle(message: String = "Không có việc gì đang chạy") {
        // state becomes the literal "IDLE", not an OtaPhase name. The log, errorCode and version
        // are kept.
        status = status.copy(state = "IDLE", progress = 0,
            message = message, updatedAt = Instant.now().toString())
        write()
    }

    private fun stamp(s: String) = "${Instant.now()} $s"

    private fun write() {
        try {
            file.parentFile?.mkdirs()
            // Ghi atomic: temp cùng thư mục → rename
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(OtaStatus.serializer(), status))
            // renameTo reports failure by returning false rather than throwing, so the
            // copy-and-delete fallback runs on false.
            if (!tmp.renameTo(file)) {
                // rename có thể fail — fallback copy
                tmp.copyTo(file, overwrite = true); tmp.delete()
            }
        } catch (e: Exception) {
            // Failures are only logged. The in-memory status is already updated, so snapshot can
            // differ from the file.
            log.error("STATUS_WRITE_FAIL không ghi được ${file.absolutePath}: ${e.message}", e)
        }
    }

    fun load(): OtaStatus {
        status = try {
            json.decodeFromString(OtaStatus.serializer(), file.readText())
        } catch (_: Throwable) { OtaStatus() }
        return status
    }
}
