/*
 * Forwards a DATA channel offer to a bridge on local port 8766 and returns its SDP answer.
 * handleOffer packs the SDP, identifiers and ICE servers into one JSON object, posts it through
 * the shared client, and reads back the "sdp" field. Any exception is logged and yields null.
 */
package vn.syreno.nvr.cloud

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import vn.syreno.nvr.utils.AppLogger

/** JVM desktop implementation: forwards DATA offers via HTTP POST to the local dc-bridge. */
object DataChannelManagerDesktop {

    /**
     * This one client serves every offer. requestTimeout is in milliseconds, so a stalled bridge
     * fails the call after 15 seconds and handleOffer returns null.
     */
    private val client = HttpClient(CIO) {
        engine { requestTimeout = 15_000 }
    }

    // Returns the SDP answer from the bridge, or null on failure.
    suspend fun handleOffer(
        sdp: String,
        offerId: String,
        msgId: String,
        channelId: String,
        targetId: String,
        iceServers: List<IceServer>
    ): String? {
        return try {
            val body = buildJsonObject {
                put("sdp", sdp)
                put("offerId", offerId)
                put("msgId", msgId)
                put("channelId", channelId)
                put("targetId", targetId)
                put("ice_servers", buildJsonArray {
                    iceServers.forEach { ice ->
                        add(buildJsonObject {
                            put("urls", buildJsonArray { ice.urls.forEach { url -> add(url) } })
                            // When username or credential is null, its key is left out of that
                            // server's object rather than written as a JSON null.
                            ice.username?.let { put("username", it) }
                            ice.credential?.let { put("credential", it) }
                        })
                    }
                })
            }
            val resp = client.post("http://127.0.0.1:8766/dc/offer") {
                header("Content-Type", "application/json")
                setBody(body.toString())
            }
            // The HTTP status is not checked. A reply object without "sdp" gives null without
            // reaching the catch, while a body that is not a JSON object throws and is caught
            // below.
            Json.parseToJsonElement(resp.bodyAsText()).jsonObject["sdp"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            // A null exception message is logged as an empty string.
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_OFFER_FAIL", e.message ?: "")
            null
        }
    }

    // Trickle ICE is not supported; candidates are only logged and dropped.
    fun handleIceCandidate(candidateJson: String) {
        AppLogger.debug(
            AppLogger.Module.SYSTEM, "CLOUD", "ICE_CANDIDATE_IGNORED",
            "DATA ICE candidate dropped (non-trickle mode)"
        )
    }
}
