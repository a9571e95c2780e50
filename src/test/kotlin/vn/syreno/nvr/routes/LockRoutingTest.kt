package vn.syreno.nvr.routes

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.sessions.SessionTransportTransformerMessageAuthentication
import io.ktor.util.hex
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.nvr.models.LockConfig
import vn.syreno.nvr.plugins.hashString

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class LockRoutingTest {
    private suspend fun HttpClient.postFrom(ip: String, path: String, body: String): HttpResponse =
        post(path) { header("X-Forwarded-For", ip); json(body) }

    private suspend fun HttpResponse.str(key: String) = json().jsonObject[key]!!.jsonPrimitive.content

    @Test
    @Order(1)
    fun `lock screen setup, verify with throttle, recovery, questions and logout`() = runBlocking {
        val admin = NvrTestApp.client()
        assertEquals(false, admin.get("/api/lock/status").json().jsonObject["isSetup"]!!.jsonPrimitive.boolean)
        assertEquals(HttpStatusCode.BadRequest, admin.postFrom("10.0.0.1", "/api/lock/setup", """{"pattern":"12"}""").status)
        val setup = admin.postFrom("10.0.0.1", "/api/lock/setup", """{"pattern":"1234"}""")
        assertEquals(HttpStatusCode.OK, setup.status)
        val code = setup.str("recoveryCode")
        assertEquals(HttpStatusCode.Conflict, admin.postFrom("10.0.0.1", "/api/lock/setup", """{"pattern":"9999"}""").status)

        // Without a session the auth-only routes answer 401
        val stranger = NvrTestApp.client()
        assertEquals(HttpStatusCode.Unauthorized, stranger.get("/api/lock/security-status").status)

        // Five wrong patterns from one client lock that client only
        val wrong = stranger.postFrom("10.0.0.66", "/api/lock/verify", """{"pattern":"0000"}""")
        assertEquals(HttpStatusCode.Unauthorized, wrong.status)
        assertTrue("Còn 4 lần" in wrong.str("error"))
        repeat(3) { stranger.postFrom("10.0.0.66", "/api/lock/verify", """{"pattern":"0000"}""") }
        assertEquals(HttpStatusCode.TooManyRequests, stranger.postFrom("10.0.0.66", "/api/lock/verify", """{"pattern":"0000"}""").status)
        assertEquals(HttpStatusCode.TooManyRequests, stranger.postFrom("10.0.0.66", "/api/lock/verify", """{"pattern":"1234"}""").status)

        val user = NvrTestApp.client()
        assertEquals(HttpStatusCode.OK, user.postFrom("10.0.0.2", "/api/lock/verify", """{"pattern":"1234"}""").status)
        assertEquals(HttpStatusCode.OK, user.get("/api/lock/security-status").status)

        // Recovery code -> ticket -> new pattern
        val ticket = user.postFrom("10.0.0.2", "/api/lock/recovery/code", """{"code":"$code"}""").str("resetToken")
        val reset = user.postFrom("10.0.0.2", "/api/lock/reset-complete", """{"resetToken":"$ticket","pattern":"5678"}""")
        assertEquals(HttpStatusCode.OK, reset.status)
        assertEquals(HttpStatusCode.Unauthorized, user.postFrom("10.0.0.2", "/api/lock/verify", """{"pattern":"1234"}""").status)

        // Security questions: set with the pattern, answer for a ticket, then clear
        val ids = user.get("/api/lock/questions/catalog").json().jsonObject["questions"]!!.jsonArray
            .take(3).map { it.jsonObject["id"]!!.jsonPrimitive.content }
        val items = ids.joinToString(",") { """{"questionId":"$it","answer":"Trả lời $it"}""" }
        assertEquals(HttpStatusCode.OK, user.postFrom("10.0.0.2", "/api/lock/questions/set", """{"pattern":"5678","items":[$items]}""").status)
        val answers = ids.joinToString(",") { "\"tra loi $it\"" }
        val qa = user.postFrom("10.0.0.2", "/api/lock/recovery/questions", """{"answers":[$answers]}""")
        assertEquals(HttpStatusCode.OK, qa.status)
        assertTrue(qa.str("resetToken").isNotBlank())
        assertEquals(HttpStatusCode.Unauthorized, user.postFrom("10.0.0.2", "/api/lock/questions/clear", """{"pattern":"0000"}""").status)
        assertEquals(HttpStatusCode.OK, user.postFrom("10.0.0.2", "/api/lock/questions/clear", """{"pattern":"5678"}""").status)
        assertEquals(false, user.get("/api/lock/status").json().jsonObject["questionsConfigured"]!!.jsonPrimitive.boolean)

        // Logout ends the session
        user.postFrom("10.0.0.2", "/api/lock/logout", "{}")
        assertEquals(HttpStatusCode.Unauthorized, user.get("/api/lock/security-status").status)
    }

    @Test
    @Order(2)
    fun `a legacy SHA-256 pattern hash is accepted once and rehashed with bcrypt`() = runBlocking {
        val c = NvrTestApp.client()
        transaction { LockConfig.update { it[hash] = hashString("2468") } }
        assertEquals(HttpStatusCode.OK, c.postFrom("10.0.1.1", "/api/lock/verify", """{"pattern":"2468"}""").status)
        assertTrue(transaction { LockConfig.selectAll().single()[LockConfig.hash] }.startsWith("$2"))
        assertEquals(HttpStatusCode.OK, c.postFrom("10.0.1.1", "/api/lock/verify", """{"pattern":"2468"}""").status)
    }

    @Test
    @Order(3)
    fun `a session cookie holds for a day from its issue, not after`() = runBlocking {
        val signer = SessionTransportTransformerMessageAuthentication(hex(File("data/session_secret").readText().trim()))
        suspend fun issuedHoursAgo(h: Long) = NvrTestApp.app.createClient {}.get("/api/lock/security-status") {
            val value = """{"id":"admin","issuedAt":${System.currentTimeMillis() - h * 3600_000L}}"""
            header(HttpHeaders.Cookie, "NVR_SESSION=${signer.transformWrite(value).encodeURLParameter()}")
        }.status
        assertEquals(HttpStatusCode.OK, issuedHoursAgo(23))
        assertEquals(HttpStatusCode.Unauthorized, issuedHoursAgo(25))
    }
}
