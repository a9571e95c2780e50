package vn.syreno.nvr.cloud

import java.io.File
import vn.syreno.nvr.utils.AppLogger

/**
 * Starts/stops the dc-bridge binary for Cloud DATA channel support (JVM desktop only).
 *
 * Binary resolution: `DC_BRIDGE_PATH` env var → `/app/data/dc-bridge` → `~/.aiview/dc-bridge`
 * → `/usr/local/bin/dc-bridge` → null (logs a warning and skips).
 */
object DcBridgeManager {
    private var process: Process? = null

    fun start() {
        val path = resolveBinaryPath() ?: run {
            AppLogger.warn(
                AppLogger.Module.SYSTEM, "CLOUD", "DC_BRIDGE_MISSING",
                "dc-bridge binary not found — DATA sessions will be unavailable. " +
                "Set DC_BRIDGE_PATH or place binary at ~/.aiview/dc-bridge"
            )
            return
        }
        val file = File(path)
        if (!file.canExecute()) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_BRIDGE_NOT_EXEC",
                "dc-bridge at $path is not executable")
            return
        }
        try {
            process = ProcessBuilder(path)
                .inheritIO()
                .start()
            AppLogger.info(
                AppLogger.Module.SYSTEM, "CLOUD", "DC_BRIDGE_STARTED",
                "dc-bridge started from $path"
            )
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_BRIDGE_START_FAIL", e.message ?: "")
        }
    }

    fun stop() {
        process?.destroy()
        process = null
    }

    private fun resolveBinaryPath(): String? {
        // Env override takes priority over all defaults
        val envPath = System.getenv("DC_BRIDGE_PATH")
        if (!envPath.isNullOrBlank() && File(envPath).exists()) return envPath
        // Container path
        val containerPath = "/app/data/dc-bridge"
        if (File(containerPath).exists()) return containerPath
        // Home directory fallback
        val homePath = "${System.getProperty("user.home")}/.aiview/dc-bridge"
        if (File(homePath).exists()) return homePath
        // System-wide fallback
        val binPath = "/usr/local/bin/dc-bridge"
        if (File(binPath).exists()) return binPath
        return null
    }
}
