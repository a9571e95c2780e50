/*
 * Decides whether a manifest may be applied to this device. evaluate checks the manifest against
 * the stored install state and a Context of device facts that the caller supplies, and keeps
 * nothing between calls. The order of the checks decides which code is reported when several would
 * fail: model, version syntax, already installed, downgrade floor, expiry, minimum source version,
 * applier version, then disk space.
 */
package vn.syreno.watchdog.ota

import java.time.Instant

/**
 * Điều kiện áp dụng một manifest (gate), xét theo thứ tự; điều kiện đầu tiên không đạt
 * trả về mã từ chối mà bộ điều phối báo lên status.
 */
object OtaGates {
    enum class Trigger { SCHEDULED, MANUAL_UPLOAD }

    data class Context(
        val deviceModel: String,
        val applierVersion: String,
        val trigger: Trigger,
        val freeBytes: Long,
        val packageBytes: Long,
    )

    sealed interface Result {
        data object Pass : Result
        data class Reject(val code: String, val reason: String) : Result
    }

    fun evaluate(m: OtaManifest, state: OtaState, ctx: Context): Result {
        if (ctx.deviceModel.isBlank()) return Result.Reject("MODEL_UNKNOWN", "Thiếu DEVICE_MODEL — không áp được gói nào")
        if (m.model != ctx.deviceModel) return Result.Reject("MODEL_MISMATCH", "Gói cho model '${m.model}', máy này là '${ctx.deviceModel}'")
        val target = m.versionParsed ?: return Result.Reject("VERSION_INVALID", "Phiên bản '${m.version}' không hợp lệ")

        val installed = state.installedParsed
        // This comes before the floor and expiry checks, so a manifest for the running version
        // reports ALREADY_CURRENT even when it has also expired.
        if (installed != null && target == installed) return Result.Reject("ALREADY_CURRENT", "Đang chạy bản ${m.version}")
        val floor = state.floorParsed
        if (floor != null && target < floor) return Result.Reject("BELOW_FLOOR", "Bản ${m.version} thấp hơn sàn chống hạ cấp ${state.floorVersion}")
        if (m.expiresAt.isNotBlank()) {
            // An expiresAt that does not parse as an ISO-8601 instant gets the same
            // MANIFEST_EXPIRED code as a past deadline; a blank expiresAt skips the check.
            val exp = runCatching { Instant.parse(m.expiresAt) }.getOrNull()
                ?: return Result.Reject("MANIFEST_EXPIRED", "expiresAt '${m.expiresAt}' không đọc được")
            if (Instant.now().isAfter(exp)) return Result.Reject("MANIFEST_EXPIRED", "Manifest hết hạn lúc ${m.expiresAt}")
        }
        val minFrom = OtaVersion.parseOrNull(m.minFrom)
        // When minFrom parses, an installed version that is unknown or unparsable fails the check
        // instead of passing it; the applier check below treats an unparsable applier version the
        // same way.
        if (minFrom != null && (installed == null || installed < minFrom)) {
            return Result.Reject("MINFROM_NOT_MET", "Cần cài từ bản ${m.minFrom} trở lên (đang ở '${state.installedVersion}')")
        }
        val minApplier = OtaVersion.parseOrNull(m.minApplier)
        val applier = OtaVersion.parseOrNull(ctx.applierVersion)
        if (minApplier != null && (applier == null || applier < minApplier)) {
            return Result.Reject("APPLIER_TOO_OLD", "Cần watchdog ${m.minApplier} trở lên (đang ${ctx.applierVersion})")
        }
        // Cần chỗ cho gói giải nén + image nạp vào (khoảng gấp đôi gói).
        val need = maxOf(m.requiresFreeBytes, ctx.packageBytes * 2)
        // For example, a 300 MB package with requiresFreeBytes of 500 MB needs max(500, 600) = 600
        // MB. The message shows whole MiB, rounded down.
        if (ctx.freeBytes < need) {
            return Result.Reject("DISK_INSUFFICIENT", "Cần ${need / 1_048_576}MB trống, còn ${ctx.freeBytes / 1_048_576}MB")
        }
        return Result.Pass
    }
}
