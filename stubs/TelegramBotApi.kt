// Stand-in for the Telegram Bot API (https://api.telegram.org, not reachable here), on 127.0.0.1 only.
// Answers the one request the watchdog makes (AlertManager.sendTelegram, base URL = TELEGRAM_API_URL):
//   POST /bot<token>/sendMessage {"chat_id","text","parse_mode"} -> 200 {"ok":true,"result":<message>};
//   401 for a token not shaped <digits>:<secret>, 400 without chat_id or text, 404 for other methods.
// Each accepted message is kept in [TelegramBotApi.messages] (tests read them back) and printed.
// Run: mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.TelegramBotApiKt
//      (port from TELEGRAM_API_URL, default 8780)
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class TelegramBotApi(port: Int) {
    data class Message(val token: String, val chatId: String, val text: String, val parseMode: String?)

    val messages = CopyOnWriteArrayList<Message>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val m = Regex("^/bot([^/]+)/(\\w+)$").find(ex.requestURI.path)
            ?: return error(ex, 404, "Not Found")
        val (token, method) = m.destructured
        // Any token of this shape is accepted, unlike Telegram, which answers 401 for a token that
        // belongs to no bot.
        if (!Regex("^\\d+:[\\w-]+$").matches(token)) return error(ex, 401, "Unauthorized")
        // Telegram also accepts sendMessage by GET or with form-encoded fields; here only a POST
        // with a JSON body gets through.
        if (method != "sendMessage" || ex.requestMethod != "POST") return error(ex, 404, "Not Found")
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrElse { return error(ex, 400, "Bad Request: can't parse JSON") }
        val chatId = (body["chat_id"] as? JsonPrimitive)?.content.orEmpty()
        val text = (body["text"] as? JsonPrimitive)?.content.orEmpty()
        if (chatId.isBlank()) return error(ex, 400, "Bad Request: chat_id is empty")
        if (text.isBlank()) return error(ex, 400, "Bad Request: message text is empty")
        // parse_mode is stored, but the text is never checked against it, whereas Telegram answers
        // 400 when the markup does not parse.
        messages += Message(token, chatId, text, (body["parse_mode"] as? JsonPrimitive)?.content)
        println("sendMessage chat=$chatId\n$text\n")
        reply(ex, 200, buildJsonObject {
            put("ok", true)
            put("result", buildJsonObject {
                put("message_id", messages.size)
                put("date", System.currentTimeMillis() / 1000)
                put("chat", buildJsonObject { put("id", chatId) })
                put("text", text)
            })
        })
    }

    private fun error(ex: HttpExchange, code: Int, description: String) = reply(ex, code, buildJsonObject {
        put("ok", false)
        put("error_code", code)
        put("description", description)
    })

    private fun reply(ex: HttpExchange, code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main() {
    val port = System.getenv("TELEGRAM_API_URL")?.let { URI(it).port }?.takeIf { it > 0 } ?: 8780
    TelegramBotApi(port)
    println("Telegram Bot API stand-in on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
