/*
 * Sets up the /ws/mqtt WebSocket endpoint: each client first gets the current active-detection
 * state, then every string emitted on mqttEventFlow, while its own text frames are read and "ping"
 * is answered with "pong".
 */
package vn.syreno.nvr.plugins

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import vn.syreno.nvr.services.MqttService
import kotlin.time.Duration.Companion.seconds

// Shared flow for fan-out from MQTT to multiple WebSocket clients
val mqttEventFlow = MutableSharedFlow<String>(extraBufferCapacity = 100)

fun Application.configureSockets() {
    install(WebSockets) {
        pingPeriod = 15.seconds
        timeout = 15.seconds
        maxFrameSize = Long.MAX_VALUE
        masking = false
    }
    routing {
        webSocket("/ws/mqtt") {
            // Gửi ngay trạng thái hiện tại khi client mới kết nối
            val activeStateJson = MqttService.getActiveDetectionsCurrentStateJson()
            // An empty state string sends no initial frame.
            if (activeStateJson.isNotEmpty()) {
                send(Frame.Text(activeStateJson))
            }

            // Forwarding runs in its own coroutine so that reading incoming frames below is not
            // blocked.
            val job = launch {
                // Collecting a SharedFlow never completes on its own, so only cancelling the job
                // stops it.
                mqttEventFlow.collect { msg ->
                    send(Frame.Text(msg))
                }
            }
            try {
                incoming.consumeEach { frame ->
                    if (frame is Frame.Text) {
                        val t = frame.readText()
                        if (t == "ping") {
                            send(Frame.Text("pong"))
                        }
                    }
                }
            } finally {
                // Stops forwarding once the incoming channel closes or reading throws.
                job.cancel()
            }
        }
    }
}
