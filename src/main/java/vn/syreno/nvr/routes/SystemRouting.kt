/*
 * Serves HTTP endpoints for version and health checks, disk and network details, exporting video
 * through the service at FRIGATE_URL, and listing or deleting exported videos and screenshots kept
 * under fixed folders in /app/media. The version values are set once when this file's top-level
 * properties first initialize, and uptime is measured from startTime. The storage route sums each
 * camera folder with the recursive getFolderSize. The network route reads the JVM's interface
 * list, /etc/resolv.conf and /proc/net/route. The delete and save routes keep only the last path
 * element of a client-given name.
 */
package vn.syreno.nvr.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import org.jetbrains.exposed.sql.transactions.transaction
import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import java.util.Locale

/**
 * A non-blank APP_VERSION wins; otherwise the trimmed VERSION file in the working directory is
 * used if it reads and isn't blank; otherwise the fixed default. runCatching turns a missing or
 * unreadable file into a fall-through.
 */
val appVersion: String = System.getenv("APP_VERSION")
    ?.takeIf { it.isNotBlank() }
    ?: runCatching { File("VERSION").readText().trim() }.getOrNull()
        ?.takeIf { it.isNotBlank() }
    ?: "1.2.0"
/**
 * Only an unset variable falls back; unlike appVersion, an empty DEPLOY_VERSION is kept as an
 * empty string.
 */
val deployVersion: String = System.getenv("DEPLOY_VERSION") ?: "dev"
/**
 * A blank value becomes an empty string, so the model field is never null.
 */
val deviceModel: String = System.getenv("DEVICE_MODEL")?.takeIf { it.isNotBlank() } ?: ""
/**
 * Captured when this file's top-level properties are first initialized, which /api/version treats
 * as the start of uptime.
 */
val startTime: Long = System.currentTimeMillis()

fun Route.systemRouting() {
    get("/api/version") {
        // Integer division truncates, so 2,500 ms elapsed reports 2 seconds.
        val uptimeSec = (System.currentTimeMillis() - startTime) / 1000
        call.respond(
            VersionInfo(
                version = appVersion,
                uptime = uptimeSec,
                deployVersion = deployVersion,
                model = deviceModel
            )
        )
    }

    get("/api/health") {
        try {
            // The query only proves a connection can run a statement; its result set is never
            // read. Any failure to connect or execute throws into the catch below.
            transaction {
                val stmt = connection.prepareStatement("SELECT 1", false)
                stmt.executeQuery()
            }
            call.respond(HealthInfo(db = "ok", status = "healthy", version = appVersion, deployVersion = deployVersion))
        } catch (e: Exception) {
            // The status is set before respond so the unhealthy body goes out with 500.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(HealthInfo(db = "error", status = "unhealthy", version = appVersion, deployVersion = deployVersion, msg = e.message))
        }
    }

    get("/api/storage-config") {
        try {
            // Both figures describe the partition holding /app/media, and File returns 0 when the
            // path is missing. Used is total minus usable space, so with 100 GB total and 30 GB
            // usable, used is 70 GB.
            val mediaDir = File("/app/media")
            val total = mediaDir.totalSpace
            val free = mediaDir.usableSpace
            val used = total - free

            val recordingsDir = File("/app/media/recordings")
            val cameraStatsMap = mutableMapOf<String, Long>()
            var totalRecordingsSize = 0L
            // Only immediate subfolders count as cameras; loose files directly in recordings are
            // left out of the total. A missing folder gives an empty map and 0.
            if (recordingsDir.exists() && recordingsDir.isDirectory) {
                // listFiles gives null on an I/O error, and the safe calls then skip the loop.
                recordingsDir.listFiles()?.filter { it.isDirectory }?.forEach { camDir ->
                    val camSize = getFolderSize(camDir)
                    cameraStatsMap[camDir.name] = camSize
                    totalRecordingsSize += camSize
                }
            }

            call.respond(
                StorageInfo(
                    total = total,
                    free = free,
                    used = used,
                    total_recordings = totalRecordingsSize,
                    cameraStats = cameraStatsMap
                )
            )
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(mapOf("error" to "Failed to compute storage", "details" to e.message))
        }
    }

    get("/api/network-config") {
        try {
            var macAddress = "Unknown"
            var ipAddress = "Unknown"
            var netmask = "Unknown"

            // Interfaces are scanned in enumeration order, and the scan stops at the first
            // matching one that has a non-loopback IPv4 address. The MAC is updated for each
            // matching interface visited, so it belongs to that interface unless it has no
            // hardware address.
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                if (!nif.isLoopback && nif.isUp && (nif.name.startsWith("eth") || nif.name.startsWith("en") || nif.name.startsWith("wlan"))) {
                    // Each byte becomes two uppercase hex digits; a negative byte such as -1
                    // prints as FF.
                    val mac = nif.hardwareAddress?.joinToString(":") { "%02X".format(it) }
                    if (mac != null) {
                        macAddress = mac
                    }
                    for (address in nif.interfaceAddresses) {
                        val inetAddr = address.address
                        if (inetAddr is Inet4Address && !inetAddr.isLoopbackAddress) {
                            ipAddress = inetAddr.hostAddress
                            val prefix = address.networkPrefixLength
                            // With prefix 24 the all-ones int is shifted left by 8, giving
                            // 0xFFFFFF00, which formats as 255.255.255.0.
                            val mask = -1 shl (32 - prefix)
                            netmask = "%d.%d.%d.%d".format(
                                (mask ushr 24) and 0xFF,
                                (mask ushr 16) and 0xFF,
                                (mask ushr 8) and 0xFF,
                                mask and 0xFF
                            )
                            // Leaves the address loop at the first IPv4 address; the check after
                            // the loop then leaves the interface loop.
                            break
                        }
                    }
                    if (ipAddress != "Unknown") break
                }
            }

            val dnsServers = mutableListOf<String>()
            val resolvConf = File("/etc/resolv.conf")
            if (resolvConf.exists()) {
                // Lines starting with "nameserver" are split on whitespace and the second token is
                // kept, so commented-out entries starting with # are skipped.
                resolvConf.readLines().forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.startsWith("nameserver")) {
                        val parts = trimmed.split(Regex("\\s+"))
                        if (parts.size >= 2) {
                            dnsServers.add(parts[1])
                        }
                    }
                }
            }
            // Without a readable resolv.conf or any nameserver line, a single fixed fallback
            // server is reported.
            if (dnsServers.isEmpty()) {
                dnsServers.add("8.8.8.8")
            }

            var gateway = "Unknown"
            val routeFile = File("/proc/net/route")
            if (routeFile.exists()) {
                routeFile.readLines().forEach { line ->
                    val parts = line.split(Regex("\\s+"))
                    // In /proc/net/route the second column is the destination and the third the
                    // gateway; destination 00000000 marks a default route. The header line never
                    // matches, and a later default route overwrites an earlier one.
                    if (parts.size >= 3 && parts[1] == "00000000") {
                        // A malformed gateway field is ignored, leaving the previous value.
                        try {
                            // The gateway column is little-endian hex
                            val gwHex = parts[2]
                            if (gwHex != "00000000") {
                                // Bytes are taken from the end of the string: 0101A8C0 gives
                                // C0=192, A8=168, 01=1, 01=1, i.e. 192.168.1.1.
                                val c4 = Integer.parseInt(gwHex.substring(6, 8), 16)
                                val c3 = Integer.parseInt(gwHex.substring(4, 6), 16)
                                val c2 = Integer.parseInt(gwHex.substring(2, 4), 16)
                                val c1 = Integer.parseInt(gwHex.substring(0, 2), 16)
                                gateway = "$c4.$c3.$c2.$c1"
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            // dns2 is an empty string when only one server was found.
            val configObj = mapOf(
                "mac" to macAddress,
                "ip" to ipAddress,
                "subnet" to netmask,
                "gateway" to gateway,
                "dns1" to (dnsServers.getOrNull(0) ?: "8.8.8.8"),
                "dns2" to (dnsServers.getOrNull(1) ?: "")
            )
            call.respond(configObj)
        } catch (e: Exception) {
            call.application.environment.log.error("Error fetching network config", e)
            // The error body is a literal JSON string written directly with status 500.
            call.respondText("{\"error\":\"Failed\"}", ContentType.Application.Json, HttpStatusCode.InternalServerError)
        }
    }

    post("/api/export-video") {
        try {
            // A body that can't be read as a map of strings throws and lands in the generic catch
            // with status 500.
            val body = call.receive<Map<String, String>>()
            // Fields are checked in the order camera, startTime, endTime, and the first missing
            // one ends the call with 400 naming it.
            val camera = body["camera"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "Missing camera"))
                return@post
            }
            val startTimeStr = body["startTime"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "Missing startTime"))
                return@post
            }
            val endTimeStr = body["endTime"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "Missing endTime"))
                return@post
            }

            val frigateBase = System.getenv("FRIGATE_URL") ?: "http://127.0.0.1:5000"
            // URLEncoder does form encoding, turning spaces into +; swapping those for %20 makes
            // them valid in a path segment. A literal + in the input is already encoded as %2B, so
            // the swap doesn't touch it.
            val encodedCamera = URLEncoder.encode(camera, "UTF-8").replace("+", "%20")
            val encodedStart = URLEncoder.encode(startTimeStr, "UTF-8").replace("+", "%20")
            val encodedEnd = URLEncoder.encode(endTimeStr, "UTF-8").replace("+", "%20")
            val targetUrl = "$frigateBase/api/export/$encodedCamera/start/$encodedStart/end/$encodedEnd"

            call.application.environment.log.info("Requesting export from: $targetUrl")

            val url = URL(targetUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                // Both timeouts are 8 seconds; a timeout throws and is reported as 500 by the
                // catch.
                connectTimeout = 8000
                readTimeout = 8000
            }

            // The same fixed JSON body is sent for every export.
            val jsonInput = "{\"playback\": \"realtime\"}"
            connection.outputStream.use { os ->
                val input = jsonInput.toByteArray(Charsets.UTF_8)
                os.write(input)
            }

            // Reading responseCode completes the request and waits for the upstream status line.
            val code = connection.responseCode
            val responseText = if (code in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // errorStream can be null when the upstream sent no body, so a placeholder text is
                // used.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "Unknown error"
            }

            if (code !in 200..299) {
                call.application.environment.log.error("Frigate export failed: $code - $responseText")
                // Any upstream non-2xx becomes 502, with the upstream body text inside the error
                // message.
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(mapOf("error" to "Frigate Error: $responseText"))
                return@post
            }

            // On success the upstream body is passed through unparsed and labeled as JSON.
            call.respondText(responseText, ContentType.Application.Json, HttpStatusCode.OK)
        } catch (e: Exception) {
            call.application.environment.log.error("Error exporting video", e)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(mapOf("error" to (e.message ?: "Unknown")))
        }
    }

    get("/api/list-exports") {
        // A missing folder yields an empty array rather than 404.
        val exportsDir = File("/app/media/exports")
        if (!exportsDir.exists()) {
            call.respond(emptyList<Map<String, Any>>())
            return@get
        }
        // Only .mp4 files are listed, newest first. Size is in MiB with two decimals, and
        // Locale.US forces a dot, so 5,242,880 bytes gives "5.00 MB". Time is an ISO-8601 UTC
        // instant.
        val files = exportsDir.listFiles()?.filter { it.isFile && it.name.endsWith(".mp4") }?.sortedByDescending { it.lastModified() }?.map {
            mapOf(
                "name" to it.name,
                "size" to "${"%.2f".format(Locale.US, it.length().toDouble() / (1024.0 * 1024.0))} MB",
                "time" to Instant.ofEpochMilli(it.lastModified()).toString(),
                "path" to "/media/exports/${it.name}"
            )
        } ?: emptyList()
        call.respond(files)
    }

    delete("/api/exports/{filename}") {
        val filename = call.parameters["filename"] ?: run {
            call.respond(HttpStatusCode.BadRequest)
            return@delete
        }
        // Only the last path element is used so the request cannot leave the exports folder
        val file = File("/app/media/exports/" + File(filename).name)
        // Names that don't end in .mp4 get the same 404 as missing files.
        if (file.exists() && file.name.endsWith(".mp4")) {
            file.delete()
            call.respond(GeneralResponse(success = true))
        } else {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(GeneralResponse(success = false, error = "File not found"))
        }
    }

    post("/api/save-screenshot") {
        try {
            val body = call.receive<Map<String, String>>()
            val dataUrl = body["dataUrl"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "Missing dataUrl"))
                return@post
            }

            val screenshotsDir = File("/app/media/screenshots")
            // Creates the folder on the first save and does nothing if it already exists.
            screenshotsDir.mkdirs()

            // Everything up to the first comma is dropped as the data-URL header; text without a
            // comma is decoded as raw base64. Invalid base64 throws, giving 500.
            val base64Data = if (dataUrl.contains(",")) dataUrl.substringAfter(",") else dataUrl
            val byteArray = Base64.getDecoder().decode(base64Data)

            // The default name uses the current milliseconds. A client name is cut to its last
            // path element, and an existing file of that name is overwritten.
            val fileName = body["filename"] ?: "screenshot_${System.currentTimeMillis()}.jpg"
            val file = File(screenshotsDir, File(fileName).name)
            file.writeBytes(byteArray)

            call.respond(
                GeneralResponse(
                    success = true,
                    filename = file.name,
                    size = file.length()
                )
            )
        } catch (e: Exception) {
            call.application.environment.log.error("Error saving screenshot", e)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(GeneralResponse(success = false, error = e.message ?: "Unknown"))
        }
    }

    get("/api/list-screenshots") {
        val screenshotsDir = File("/app/media/screenshots")
        if (!screenshotsDir.exists()) {
            call.respond(emptyList<Map<String, Any>>())
            return@get
        }
        // Unlike exports, every regular file is listed, whatever its extension.
        val files = screenshotsDir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }?.map {
            mapOf(
                "name" to it.name,
                "size" to "${"%.2f".format(Locale.US, it.length().toDouble() / (1024.0 * 1024.0))} MB",
                "time" to Instant.ofEpochMilli(it.lastModified()).toString(),
                "path" to "/media/screenshots/${it.name}"
            )
        } ?: emptyList()
        call.respond(files)
    }

    delete("/api/screenshots/{filename}") {
        val filename = call.parameters["filename"] ?: run {
            call.respond(HttpStatusCode.BadRequest)
            return@delete
        }
        val file = File("/app/media/screenshots/" + File(filename).name)
        // No extension check applies here, so any file in the screenshots folder can be removed by
        // name.
        if (file.exists()) {
            file.delete()
            call.respond(GeneralResponse(success = true))
        } else {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(GeneralResponse(success = false, error = "File not found"))
        }
    }
}

/**
 * Recursively adds up the lengths of regular files. Anything else is descended into, and when
 * listFiles returns null (an unreadable folder or a non-directory) it adds 0.
 */
private fun getFolderSize(folder: File): Long {
    var size = 0L
    folder.listFiles()?.forEach { file ->
        if (file.isFile) {
            size += file.length()
        } else {
            size += getFolderSize(file)
        }
    }
    return size
}
