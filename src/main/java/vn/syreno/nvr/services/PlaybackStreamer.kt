package vn.syreno.nvr.services

import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.syreno.nvr.utils.AppLogger

/**
 * Manages ffmpeg processes that turn HLS playback into an MPEG-TS stream on stdout.
 *
 * Backend: ffmpeg → HLS m3u8 → MPEG-TS on stdout (no re-encoding, copy codec, no audio)
 */
object PlaybackStreamer {
    private val processes = ConcurrentHashMap<String, Process>()

    /**
     * Start an ffmpeg process reading the Frigate HLS URL, replacing any process under the same name.
     * @param name unique identifier
     * @param frigateHlsUrl Frigate HLS playlist (.m3u8)
     */
    fun start(name: String, frigateHlsUrl: String): Boolean {
        stop(name)
        return try {
            val cmd = arrayOf(
                "ffmpeg", "-re",
                "-i", frigateHlsUrl,
                "-c:v", "copy", "-an",
                "-f", "mpegts",
                "pipe:1"
            )
            val proc = ProcessBuilder(*cmd)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            processes[name] = proc
            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK_STREAM", "STARTED", "name=$name url=$frigateHlsUrl pid=${proc.pid()}")
            true
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK_STREAM", "START_FAIL", "name=$name err=${e.message}")
            false
        }
    }

    fun stop(name: String) {
        processes.remove(name)?.also { proc ->
            if (proc.isAlive) {
                proc.destroyForcibly()
                AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK_STREAM", "STOPPED", "name=$name")
            }
        }
    }

    fun restart(name: String, newHlsUrl: String): Boolean {
        stop(name)
        Thread.sleep(150)
        return start(name, newHlsUrl)
    }

    fun isRunning(name: String) = processes[name]?.isAlive == true

    /**
     * Pipe ffmpeg stdout to the given sink, then kill and forget the process.
     */
    suspend fun pipeTo(name: String, sink: OutputStream) {
        // Without a running entry nothing is written to the sink.
        val proc = processes[name] ?: run {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK_STREAM", "PIPE_NO_PROC", "name=$name")
            return
        }
        try {
            withContext(Dispatchers.IO) {
                // Blocks until ffmpeg closes stdout or a sink write throws, e.g. when the client
                // disconnects; either way the process is then killed.
                proc.inputStream.copyTo(sink)
            }
            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK_STREAM", "PIPE_DONE", "name=$name")
        } catch (e: Exception) {
            AppLogger.info(AppLogger.Module.SYSTEM, "PLAYBACK_STREAM", "PIPE_CLOSED", "name=$name reason=${e.message}")
        } finally {
            if (proc.isAlive) proc.destroyForcibly()
            // Two-argument remove drops the entry only if it still maps to this process, so a
            // replacement started under the same name meanwhile stays registered.
            processes.remove(name, proc)
        }
    }
}
