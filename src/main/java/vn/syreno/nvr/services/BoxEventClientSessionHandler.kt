/*
 * Handles one open WebSocket session to the box's /ws/events endpoint. A child coroutine in the
 * session scope sends a text "ping" every 20s, while the main path reads incoming frames until the
 * channel ends. Text "pong" is only logged, any other text goes to BoxEventClient.handleBoxEvent,
 * protocol Ping frames are answered with a Pong carrying the same payload, and Close frames log
 * their reason. The finally block stops the ping job when reading ends.
 */
package vn.syreno.nvr.services

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vn.syreno.nvr.utils.AppLogger

// Active session: ping loop chạy song song với incoming loop.
internal class BoxEventClientSessionHandler(
    private val ip: String,
    private val port: Int,
) : suspend (DefaultClientWebSocketSession) -> Unit {
    override suspend fun invoke(ws: DefaultClientWebSocketSession) {
        AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "CONNECTED", "ws://$ip:$port/ws/events")
        // Ping coroutine: gửi "ping" mỗi 20s; lỗi gửi chỉ log warning, loop vẫn chạy tiếp.
        val pingJob = ws.launch {
            while (isActive) {
                // The delay comes before the send, so the first ping goes out 20s after connecting
                // rather than at once.
                delay(20_000L)
                runCatching {
                    ws.send(Frame.Text("ping"))
                }.onFailure {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "PING_FAIL", it.message ?: "")
                }
            }
        }
        try {
            for (frame in ws.incoming) {
                when (frame) {
                    is Frame.Text -> {
                        val text = frame.readText()
                        if (text == "pong") {
                            AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "PONG_RECEIVED", "")
                        } else {
                            BoxEventClient.handleBoxEvent(text)
                        }
                    }
                    is Frame.Ping -> ws.send(Frame.Pong(frame.data))
                    is Frame.Close -> {
                        val reason = frame.readReason()
                        AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "CLOSE_FRAME", reason?.message ?: "")
                    }
                    else -> Unit
                }
            }
        } finally {
            // This runs whether the incoming loop ends normally or by exception, so the ping loop
            // cannot keep sending on a finished session.
            pingJob.cancel()
            AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "CLOSED", "ws://$ip:$port/ws/events")
        }
    }
}
