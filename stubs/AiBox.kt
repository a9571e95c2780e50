// Stand-in for the partner AI box (its event WebSocket), which can't run here, on 127.0.0.1 only.
// nvr's BoxEventClient connects to ws://<box_ip>:<box_port>/ws/events (PUT /api/integration/settings) and the box:
//   answers a text "ping" with "pong";
//   sends each of its detections to every connected client as
//     {"id":"<n>","type":"<ai type>","timestamp":<epoch ms>,"payload":"{\"cam_id\":\"<channel id>\",\"objects\":[{\"name\":\"<object>\"}]}"}
//   (payload is a JSON string, as the box sends it).
// Detections come from AiBox.detect(camId, type, objects) in tests, or from main()'s stdin, one per line:
// "<cam_id> <type> [<object>...]".
// Run: mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.AiBoxKt  (port AI_BOX_PORT, default 8088)
package stubs

import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object AiBox {
    /** Connected clients. */
    val sessions = CopyOnWriteArraySet<DefaultWebSocketServerSession>()
    private val nextId = AtomicLong(System.currentTimeMillis())
    private var server: EmbeddedServer<*, *>? = null

    fun start(port: Int = System.getenv("AI_BOX_PORT")?.toIntOrNull() ?: 8088) {
        server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/ws/events") {
                    sessions += this
                    try {
                        for (frame in incoming) {
                            val text = (frame as? Frame.Text)?.readText() ?: continue
                            if (text == "ping") send(Frame.Text("pong"))
                        }
                    } finally {
                        sessions -= this
                    }
                }
            }
        }.also { it.start(wait = false) }
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** Sends one detection on camera [camId] to every connected client; returns its id. */
    suspend fun detect(camId: String, type: String, objects: List<String>): String {
        val id = nextId.incrementAndGet().toString()
        val payload = buildJsonObject {
            put("cam_id", camId)
            putJsonArray("objects") { objects.forEach { add(buildJsonObject { put("name", it) }) } }
        }
        val event = buildJsonObject {
            put("id", id)
            put("type", type)
            put("timestamp", System.currentTimeMillis())
            put("payload", payload.toString())
        }.toString()
        sessions.forEach { runCatching { it.send(Frame.Text(event)) } }
        return id
    }
}

fun main() {
    AiBox.start()
    println("AI box stand-in on ws://127.0.0.1:${System.getenv("AI_BOX_PORT") ?: 8088}/ws/events; detections on stdin: <cam_id> <type> [<object>...]")
    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.filter { it.size >= 2 }.forEach {
        val id = runBlocking { AiBox.detect(it[0], it[1], it.drop(2)) }
        println("sent $id to ${AiBox.sessions.size} client(s)")
    }
    Thread.currentThread().join()
}
