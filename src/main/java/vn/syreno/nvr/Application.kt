/*
 * Starts the NVR process: it ensures a data directory exists, reads the listen port and host from
 * the environment, then runs an embedded Netty server whose module installs the Ktor plugins and
 * starts the background services. The plugins are configured first, in a fixed sequence, and the
 * services are started after them, all inside the module function.
 */
package vn.syreno.nvr

import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.io.File
import vn.syreno.nvr.plugins.configureDatabases
import vn.syreno.nvr.plugins.configureHTTP
import vn.syreno.nvr.plugins.configureMonitoring
import vn.syreno.nvr.plugins.configureRouting
import vn.syreno.nvr.plugins.configureSecurity
import vn.syreno.nvr.plugins.configureSerialization
import vn.syreno.nvr.plugins.configureSockets
import vn.syreno.nvr.services.CloudService
import vn.syreno.nvr.services.GatewayMonitor
import vn.syreno.nvr.services.GatewayScanner
import vn.syreno.nvr.services.HealthMonitorService
import vn.syreno.nvr.services.IntegrationService
import vn.syreno.nvr.services.MqttService
import vn.syreno.nvr.services.OnvifServerService
import vn.syreno.nvr.services.RecordingScheduler
import vn.syreno.nvr.services.StreamOnlineTracker
import vn.syreno.nvr.utils.AppLogger

fun main() {
    // Ensure data directory exists
    val dataDir = File("data")
    // The path is relative, so the directory is created under the process working directory.
    if (!dataDir.exists()) {
        dataDir.mkdirs()
    }

    AppLogger.info(AppLogger.Module.SYSTEM, "CORE", "SYSTEM_START", "Starting NVR Wrapper | Mode: Normal")

    // A missing or non-numeric PORT such as "abc" falls back to 3000.
    val port = System.getenv("PORT")?.toIntOrNull() ?: 3000
    // Mặc định chỉ nghe trên 127.0.0.1; đặt BIND_HOST để đổi địa chỉ nghe.
    val bindHost = System.getenv("BIND_HOST")?.takeIf { it.isNotBlank() } ?: "127.0.0.1"
    AppLogger.info(AppLogger.Module.SYSTEM, "CORE", "SYSTEM_START", "HTTP listening on $bindHost:$port")

    // start(wait = true) blocks main until the server stops.
    embeddedServer(
        Netty,
        port = port,
        host = bindHost,
        module = Application::module
    ).start(wait = true)
}

fun Application.module() {

    configureSecurity()
    configureMonitoring()
    configureSerialization()
    configureHTTP()
    configureDatabases()
    configureSockets()
    configureRouting()

    // Services are started only after every plugin above is configured; IntegrationService gets
    // applyBoxClient instead of start.
    HealthMonitorService.start()
    MqttService.start()
    RecordingScheduler.start()
    GatewayScanner.start()
    GatewayMonitor.start()
    StreamOnlineTracker.start()
    CloudService.start()
    IntegrationService.applyBoxClient()
    OnvifServerService.start()
}
