package vn.syreno.nvr.services

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import stubs.NebulaCa
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.gateway.EdgeHealth
import vn.syreno.nvr.setEnv

class GatewayMonitorTest {
    @Test
    fun `each alert once per change - cert expiring, renew failing and back, HQ down and up only under Nebula`() = runBlocking {
        val alerts = ListAppender<ILoggingEvent>().apply { start() }
        (LoggerFactory.getLogger("GatewayLog") as Logger).addAppender(alerts)
        fun alertKeys() = alerts.list.map { it.formattedMessage.split("] [")[2].substringBefore("]") }
        NvrTestApp.app
        fun report(days: Long, renewFails: Int) = GatewayService.upsertFromHealth("127.0.0.3", EdgeHealth(status = "ok",
            gatewayId = "i8-mon", certExpiry = Instant.now().plus(days, ChronoUnit.DAYS).toString(), renewFails = renewFails))

        // ZeroTier: no HQ alert though no CA answers; cert within 30 days -> CERT once
        report(10, 0)
        GatewayMonitor.tick(); GatewayMonitor.tick()
        assertEquals(listOf("CERT_i8-mon"), alertKeys())
        // renew: one failure is quiet, the second alerts once; success alerts once; a renewed cert re-arms CERT
        report(10, 1); GatewayMonitor.tick()
        report(10, 2); GatewayMonitor.tick(); GatewayMonitor.tick()
        report(200, 0); GatewayMonitor.tick(); GatewayMonitor.tick()
        report(10, 0); GatewayMonitor.tick()
        assertEquals(listOf("CERT_i8-mon", "RENEW_i8-mon", "RENEW_OK_i8-mon", "CERT_i8-mon"), alertKeys())

        // Nebula: HQ_DOWN once while the CA does not answer, HQ_UP once when it does
        alerts.list.clear()
        setEnv("NEBULA_SIGN_TOKEN", "nebula-test-token")
        GatewayMonitor.tick(); GatewayMonitor.tick()
        val ca = NebulaCa(8791, "nebula-test-token")
        GatewayMonitor.tick(); GatewayMonitor.tick()
        assertEquals(listOf("HQ_DOWN", "HQ_UP"), alertKeys())
        ca.stop()
    }
}
