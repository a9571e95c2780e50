/*
 * Runs an external command as a child process inside a coroutine call and reports whether it
 * exited with code 0. Output and error are discarded, so only the exit code and timing count.
 * Every failure path returns false and is logged under the given tag instead of being thrown.
 */
package vn.syreno.nvr.services

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.utils.AppLogger

/** Chạy ffmpeg, timeout 60s. Trả true nếu thành công. */
internal class EventClipServiceFfmpegRun(
    private val cmd: List<String>, private val tag: String
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return try {
            // Discarding both streams means the child can never stall on a full, unread pipe.
            val proc = ProcessBuilder(cmd)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // waitFor blocks the calling thread for up to 60 seconds and returns false if the
            // process is still running.
            val ok = proc.waitFor(60, TimeUnit.SECONDS)
            if (!ok) {
                // Kills the hung process so it does not outlive the call.
                proc.destroyForcibly()
                AppLogger.warn(AppLogger.Module.SYSTEM, "EVENT_CLIP", "FFMPEG_TIMEOUT", tag)
                return false
            }
            val success = proc.exitValue() == 0
            // exitValue can be read again here because the process has already ended.
            if (!success) AppLogger.warn(AppLogger.Module.SYSTEM, "EVENT_CLIP", "FFMPEG_FAIL", "$tag exit=${proc.exitValue()}")
            success
        } catch (e: Exception) {
            // Start failures, such as a missing executable or an empty command list, land here and
            // count as failure.
            AppLogger.warn(AppLogger.Module.SYSTEM, "EVENT_CLIP", "FFMPEG_ERR", "$tag err=${e.message}")
            false
        }
    }
}
