/*
 * Fetches the latest JPEG for one camera slug from Frigate, requested with h=480. It then either
 * returns the image inline as base64 or uploads it as multipart form data to a caller-supplied
 * URL. Each invocation runs in a fixed order: fetch, then branch on whether an upload URL is
 * present, then log and build the response through CommandDispatcher. A failed Frigate fetch maps
 * to E0015. A failed upload or any thrown exception maps to E0016. Both success responses echo the
 * profile token and the byte size.
 */
package vn.syreno.nvr.cloud.handlers

import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.utils.AppLogger

/**
 * A null or blank uploadUrl selects the inline path. A blank accessToken leaves the upload URL
 * unchanged.
 */
internal class CameraCommandHandlerSnapshotSend(
    private val slug: String,
    private val uploadUrl: String?,
    private val accessToken: String,
    private val profileToken: String,
) : suspend (CoroutineScope) -> JsonObject {

    override suspend fun invoke(scope: CoroutineScope): JsonObject {
        return try {
            val snapUrl = "${CameraCommandHandler.frigateUrl}/api/$slug/latest.jpg?h=480"
            val resp = CameraCommandHandler.frigateHttp.get(snapUrl)
            // A non-2xx Frigate reply returns E0015 before any body is read, so nothing is encoded
            // or uploaded.
            if (!resp.status.isSuccess()) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "SNAPSHOT_FRIGATE_FAIL",
                    "slug=$slug status=${resp.status.value}")
                return CommandDispatcher.errorResponse("E0015",
                    "Snapshot not available (Frigate status ${resp.status.value})")
            }
            // The whole image is buffered in memory. The same array feeds either the base64 string
            // or the multipart body, and its length is reported as size.
            val bytes = resp.readBytes()
            if (uploadUrl.isNullOrBlank()) {
                // No upload URL: return the image base64-encoded in the response.
                AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "SNAPSHOT_INLINE",
                    "slug=$slug size=${bytes.size}B (no upload url in request)")
                CommandDispatcher.successResponse(buildJsonObject {
                    put("token", profileToken)
                    put("image", Base64.getEncoder().encodeToString(bytes))
                    put("content_type", "image/jpeg")
                    put("size", bytes.size)
                })
            } else {
                // For an uploadUrl ending in /up?x=1 and token abc, the target ends in
                // /up?x=1&access_token=abc. For /up it ends in /up?access_token=abc. The token is
                // appended without URL encoding.
                val target = if (accessToken.isBlank()) uploadUrl
                    else "$uploadUrl${if (uploadUrl.contains("?")) "&" else "?"}access_token=$accessToken"
                // The token travels only in the query string; this URL is never logged.
                // The JPEG is uploaded as the multipart field "file".
                val up = CameraCommandHandler.frigateHttp.post(target) {
                    setBody(MultiPartFormDataContent(
                        formData {
                            append("file", bytes, Headers.build {
                                append(HttpHeaders.ContentType, "image/jpeg")
                                // For slug cam1 the part is named cam1.jpg.
                                append(HttpHeaders.ContentDisposition, "filename=\"$slug.jpg\"")
                            })
                        }
                    ))
                }
                if (up.status.isSuccess()) {
                    AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "SNAPSHOT_UPLOAD_OK",
                        "slug=$slug size=${bytes.size}B")
                    CommandDispatcher.successResponse(buildJsonObject {
                        put("token", profileToken)
                        put("size", bytes.size)
                    })
                } else {
                    val status = up.status.value
                    // The upload body is read only on failure, and just its first 200 characters
                    // reach the log.
                    val text = up.bodyAsText()
                    AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "SNAPSHOT_UPLOAD_FAIL",
                        "slug=$slug status=$status body=${text.take(200)}")
                    // The caller gets only the status code, not the response body.
                    CommandDispatcher.errorResponse("E0016",
                        "Snapshot upload failed (status ${up.status.value})")
                }
            }
        } catch (e: Exception) {
            // This catches network or read errors from either request. A null message is rendered
            // as the text null in both log and error.
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "SNAPSHOT_FAIL",
                "slug=$slug err=${e.message}")
            CommandDispatcher.errorResponse("E0016", "Snapshot failed: ${e.message}")
        }
    }
}
