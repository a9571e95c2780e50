package vn.syreno.nvr.services

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.json
import vn.syreno.nvr.models.Cameras

/** Schedules through the routes, RecordingScheduler's pass, and what it publishes on the mosquitto of MQTT_URL. */
class RecordingSchedulerTest {
    companion object {
        private val admin: HttpClient by lazy {
            NvrTestApp.client().also { runBlocking { it.post("/api/lock/setup") { json("""{"pattern":"1234"}""") } } }
        }
    }

    /** A camera row as the camera job leaves it, and a subscriber to its recordings/set topic. */
    private fun camera(slug: String): LinkedBlockingQueue<String> {
        admin
        transaction { Cameras.insert { it[Cameras.slug] = slug; it[displayName] = "Camera $slug" } }
        val states = LinkedBlockingQueue<String>()
        MqttClient(System.getenv("MQTT_URL"), "test-$slug", MemoryPersistence()).apply {
            connect()
            subscribe("frigate/$slug/recordings/set") { _, m -> states.add(String(m.payload)) }
        }
        val until = System.currentTimeMillis() + 10_000
        while (MqttService.client?.isConnected != true && System.currentTimeMillis() < until) Thread.sleep(50)
        return states
    }

    /** Runs one scheduler pass and waits for [state]; the background loop may publish the same states too. */
    private fun LinkedBlockingQueue<String>.passPublishes(state: String): Boolean {
        RecordingScheduler.checkAndApplySchedules()
        while (true) {
            val got = poll(5, TimeUnit.SECONDS) ?: return false
            if (got == state) return true
        }
    }

    private suspend fun create(camera: String, days: List<String>, start: String, end: String): String =
        admin.post("/api/schedules") {
            json("""{"camera":"$camera","days":[${days.joinToString(",") { "\"$it\"" }}],"startTime":"$start","endTime":"$end"}""")
        }.json().jsonObject["id"]!!.jsonPrimitive.content

    private val allDays = DayOfWeek.entries.map { it.name.lowercase().replaceFirstChar(Char::uppercase) }
    private fun inHours(h: Long) = LocalTime.now().plusHours(h).format(DateTimeFormatter.ofPattern("HH:mm"))

    @Test
    fun `a camera records unless a schedule excludes now, and deleted schedules leave the list`() = runBlocking {
        val states = camera("sched-cam")
        assertTrue(states.passPublishes("ON"))

        val later = create("sched-cam", allDays, inHours(2), inHours(3))
        assertTrue(states.passPublishes("OFF"))

        val covering = create("sched-cam", allDays, inHours(-1), inHours(1))
        assertTrue(states.passPublishes("ON"))

        admin.delete("/api/schedules/$covering")
        val ids = admin.get("/api/schedules?camera=sched-cam").json().jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
        assertEquals(listOf(later), ids)
        assertTrue(states.passPublishes("OFF"))
    }

    @Test
    fun `a schedule counts only on its days, and a range past midnight wraps`() = runBlocking {
        val states = camera("sched-day")
        val today = LocalDate.now().dayOfWeek
        create("sched-day", listOf(today.plus(1).name), "00:00", "23:59")
        assertTrue(states.passPublishes("OFF"))
        create("sched-day", listOf(today.name.lowercase()), "00:00", "23:59")
        assertTrue(states.passPublishes("ON"))

        assertTrue(RecordingScheduler.isTimeInRange("23:30", "22:00", "06:00"))
        assertTrue(RecordingScheduler.isTimeInRange("06:00", "22:00", "06:00"))
        assertFalse(RecordingScheduler.isTimeInRange("12:00", "22:00", "06:00"))
        assertTrue(RecordingScheduler.isTimeInRange("08:00", "08:00", "17:00"))
        assertFalse(RecordingScheduler.isTimeInRange("17:01", "08:00", "17:00"))
    }
}
