/*
 * Runs one pass of ReportScheduler's loop with the schedule set to the current hour and minute in
 * the zone, so the report is due at once. Docker state is seeded with one running and one exited
 * container. A down event and a restart event are inserted straight into Events. The test then
 * checks the JSON written under DATA_DIR/reports and the single Telegram message built from the
 * same figures.
 */
package vn.syreno.watchdog.modules

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.io.TempDir
import vn.syreno.watchdog.model.ContainerConfig
import vn.syreno.watchdog.model.ScheduleConfig

class ReportSchedulerTest {
    @TempDir
    lateinit var dir: File
    private val telegram = startTelegram()

    @AfterTest
    fun stop() = telegram.stop()

    @Test
    fun `at report time the daily report JSON is written and sent`() = runTest {
        dockerState("""{"containers":{"nvr-wrapper":{"status":"running"},"frigate":{"status":"exited"}}}""")
        val tz = ZoneId.of("Asia/Ho_Chi_Minh")
        // Near the end of a minute, it waits so the clock can't roll to the next minute between
        // reading now and the scheduler's own time check. At 10:14:58 it sleeps to about 10:15:01,
        // and the schedule then names 10:15.
        if (ZonedDateTime.now(tz).second >= 58) Thread.sleep(3_000)
        val now = ZonedDateTime.now(tz)
        val config = calm.copy(
            containers = listOf(ContainerConfig("nvr-wrapper"), ContainerConfig("frigate")),
            schedule = ScheduleConfig(now.hour, now.minute, tz.id),
        )
        val db = EventLogger(File(dir, "w.db").path, 90)
        transaction {
            // NVR_DOWN 10 minutes ago and NVR_RESTARTED 5 minutes ago form one incident lasting 5
            // minutes. That gives incidents 1, downtime_seconds 300, and "5 phút" in the message.
            for ((type, minutesAgo) in listOf(EventType.NVR_DOWN to 10L, EventType.NVR_RESTARTED to 5L)) Events.insert {
                it[Events.type] = type.name
                it[Events.message] = type.name
                it[Events.timestamp] = LocalDateTime.now().minusMinutes(minutesAgo)
                it[Events.severity] = Severity.INFO.name
            }
        }
        // Any stale file for today is removed first, so readText sees only what this pass wrote.
        val report = File(System.getenv("DATA_DIR"), "reports/report_${now.toLocalDate()}.json").apply { delete() }

        // One pass of the scheduler's loop, then stop it at its 30 s wait
        val loop = launch { ReportScheduler(config, AlertManager(config, db), db).run() }
        // runCurrent runs the launched loop until its first suspension, which is after the report
        // is written and sent.
        runCurrent()
        // runTest waits for its children, so the endless loop has to be cancelled here or the test
        // would keep advancing it.
        loop.cancel()

        val json = report.readText()
        assertTrue(""""incidents":1,"downtime_seconds":300,""" in json, json)
        val text = telegram.texts().single()
        assertTrue(text.startsWith("📊 <b>BÁO CÁO NHẬT KÝ HỆ THỐNG NVR</b>"), text)
        assertTrue("Thời gian chết: <b>5 phút</b>" in text && "✅ nvr-wrapper: <b>running</b>" in text && "🔴 frigate: <b>exited</b>" in text, text)
        // The one report message is the only alert, so exactly one ALERT_SENT is logged.
        assertEquals(1, db.getEvents(1).count { it.type == EventType.ALERT_SENT })
        report.delete()
    }
}
