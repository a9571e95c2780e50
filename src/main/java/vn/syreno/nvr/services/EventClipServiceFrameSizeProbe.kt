package vn.syreno.nvr.services

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

/**
 * Probe kích thước frame video (dạng "WxH") từ RTSP local bằng ffprobe.
 * Trả null nếu timeout 15s hoặc lỗi.
 */
internal class EventClipServiceFrameSizeProbe(
    private val slug: String
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return try {
            // `csv=s=x:p=0` prints e.g. "1920x1080". Stdout is read only after exit.
            val proc = ProcessBuilder(
                "ffprobe", "-v", "error",
                "-select_streams", "v:0",
                "-show_entries", "stream=width,height",
                "-of", "csv=s=x:p=0",
                "rtsp://127.0.0.1:8554/$slug"
            ).redirectErrorStream(false).start()
            val ok = proc.waitFor(15, TimeUnit.SECONDS)
            if (!ok) { proc.destroyForcibly(); null }
            else if (proc.exitValue() != 0) null
            else proc.inputStream.bufferedReader().readText().trim()
        } catch (_: Throwable) { null }
    }
}
