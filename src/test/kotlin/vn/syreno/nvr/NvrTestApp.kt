package vn.syreno.nvr

import io.ktor.client.HttpClient
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.TestApplication
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The nvr as Application.module joins it, on Ktor's test host; one per test JVM
 * (surefire forks a JVM per test class), on a fresh data dir in the working dir.
 */
object NvrTestApp {
    /** Runs before the start, e.g. to seed data/ or config/. */
    var beforeStart: () -> Unit = {}

    val app: TestApplication by lazy {
        // The data dir is wiped before beforeStart runs. The hook's files survive to the start,
        // but state from earlier runs does not.
        File("data").deleteRecursively()
        beforeStart()
        // The app is started at once, so the first request meets a running app.
        TestApplication { application { module() } }.also { runBlocking { it.start() } }
    }

    /** A client that keeps the session cookie, like a browser. */
    fun client(): HttpClient = app.createClient { install(HttpCookies) }
}

fun HttpRequestBuilder.json(body: String) {
    contentType(ContentType.Application.Json)
    setBody(body)
}

suspend fun HttpResponse.json(): JsonElement = Json.parseToJsonElement(bodyAsText())
