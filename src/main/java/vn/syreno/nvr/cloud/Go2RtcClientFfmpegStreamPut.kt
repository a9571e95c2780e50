/*
 * Builds the go2rtc stream URL from caller-encoded values, sends it once and reduces any error to
 * false; name and filePath feed only the log.
 */
package vn.syreno.nvr.cloud

import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope

import vn.syreno.nvr.utils.AppLogger

// Registers an ffmpeg-sourced stream with the local go2rtc API; true when the PUT succeeds.
internal class Go2RtcClientFfmpegStreamPut(
    private val encodedName: String,
    private val encodedSrc: String,
    private val name: String,
    private val filePath: String
) : suspend (CoroutineScope) -> Boolean {
    /**
     * A non-2xx reply returns false without logging, while a thrown exception is logged as
     * FFMPEG_REGISTER_FAIL before returning false.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = try {
        Go2RtcClient.http.prepareRequest {
            // The values are inserted into the query string unchanged, so they must already be
            // URL-encoded.
            url("http://127.0.0.1:1984/api/streams?name=$encodedName&src=$encodedSrc"); method = HttpMethod.Put
        }.execute().status.isSuccess()
    } catch (e: Exception) { AppLogger.warn(AppLogger.Module.SYSTEM, "GO2RTC", "FFMPEG_REGISTER_FAIL", "name=$name file=$filePath err=${e.message}"); false }
}
