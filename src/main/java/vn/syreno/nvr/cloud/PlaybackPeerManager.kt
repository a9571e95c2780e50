/*
 * Forwards playback control to a sidecar process over HTTP on the loopback address, using one
 * shared Ktor CIO client for every request. handleOffer sends an SDP offer with a source URL and
 * ICE servers and returns the sidecar's SDP answer. swapSource, pause and stop post further
 * playback commands to the same sidecar. Each call catches its exceptions and turns failure into a
 * logged warning plus null or false; stop returns nothing and logs only at debug level.
 */
package vn.syreno.nvr.cloud

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import vn.syreno.nvr.utils.AppLogger

/**
 * Drives the playback peer on the local dc-bridge sidecar through its HTTP API
 * on 127.0.0.1:8766 (/playback/offer, /playback/source, /playback/pause, /playback/stop).
 */
object PlaybackPeerManager {

    /**
     * One client is reused by all four calls. The 15-second request timeout bounds each call, and
     * a timeout surfaces as an exception that the callers' catch blocks handle.
     */
    private val client = HttpClient(CIO) {
        engine {
            requestTimeout = 15_000
        }
    }

    private const val BASE = "http://127.0.0.1:8766"

    /** Send a raw SDP offer to the sidecar for playback.
     *  Returns the SDP answer on success, null on failure. */
    suspend fun handleOffer(sdp: String, srcUrl: String, iceServers: List<IceServer>): String? {
        return try {
            val body = buildJsonObject {
                put("sdp", sdp)
                put("src_url", srcUrl)
                putJsonArray("ice_servers") {
                    iceServers.forEach { ice ->
                        addJsonObject {
                            putJsonArray("urls") { ice.urls.forEach { add(it) } }
                            // A null username or credential is left out of the JSON instead of
                            // being written as null, so an entry without credentials carries only
                            // "urls".
                            ice.username?.let { put("username", it) }
                            ice.credential?.let { put("credential", it) }
                        }
                    }
                }
            }
            val resp = client.post("$BASE/playback/offer") {
                header("Content-Type", "application/json")
                setBody(body.toString())
            }
            // On a non-2xx status, up to the first 200 characters of the error body are logged and
            // no answer is returned.
            if (!resp.status.isSuccess()) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_OFFER_FAIL", "dc-bridge ${resp.status.value}: ${resp.bodyAsText().take(200)}")
                return null
            }
            val text = resp.bodyAsText()
            // The answer comes from the "sdp" field, and a missing field yields null. A body that
            // is not a JSON object throws, and the catch below turns that into null.
            Json.parseToJsonElement(text).jsonObject["sdp"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_OFFER_FAIL", e.message ?: "")
            null
        }
    }

    /**
     * Returns true only for a 2xx status. With the default rate, the body sent is {"src_url":
     * srcUrl, "rate": 1.0}.
     */
    suspend fun swapSource(srcUrl: String, rate: Double = 1.0): Boolean {
        return try {
            val resp = client.post("$BASE/playback/source") {
                header("Content-Type", "application/json")
                setBody(buildJsonObject {
                    put("src_url", srcUrl)
                    put("rate", rate)
                }.toString())
            }
            resp.status.isSuccess()
                .also { if (!it) AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "SWAP_SOURCE_FAIL", "dc-bridge ${resp.status.value}: ${resp.bodyAsText().take(200)}") }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "SWAP_SOURCE_FAIL", e.message ?: "")
            false
        }
    }

    /** Ask the sidecar to pause playback. Returns true on success. */
    suspend fun pause(): Boolean {
        return try {
            // The request is sent with no body.
            val resp = client.post("$BASE/playback/pause")
            resp.status.isSuccess().also {
                if (!it) AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "PAUSE_FAIL", "dc-bridge ${resp.status.value}: ${resp.bodyAsText().take(200)}")
            }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "PLAYBACK", "PAUSE_FAIL", e.message ?: "")
            false
        }
    }

    suspend fun stop() {
        // Any failure is only logged at debug level and is never reported to the caller.
        try { client.post("$BASE/playback/stop") } catch (e: Exception) { AppLogger.debug(AppLogger.Module.SYSTEM, "PLAYBACK", "STOP_FAIL", e.message ?: "") }
    }
}
