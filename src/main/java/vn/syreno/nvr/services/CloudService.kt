/*
 * Brings the device's cloud link up after a fixed delay. It refreshes camera data and reads the
 * stored cloud settings. It fetches MQTT connection details and ICE servers, and merges the ICE
 * list into the go2rtc section of the YAML config, restarting through CameraService when that
 * section changed. Then it waits for go2rtc's API, registers every camera's streams and starts the
 * bridge before signaling. stop() and the reconnect callback share serviceScope and the
 * iceServersApplied flag, and reconnect always runs stop() before a fresh startup.
 */
package vn.syreno.nvr.services

import java.io.File
import java.io.FileWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import vn.syreno.nvr.cloud.CloudConfigData
import vn.syreno.nvr.cloud.CloudReconnectContext
import vn.syreno.nvr.cloud.DcBridgeManager
import vn.syreno.nvr.cloud.Go2RtcClient
import vn.syreno.nvr.cloud.IceServer
import vn.syreno.nvr.cloud.SignalingHttpClient
import vn.syreno.nvr.cloud.SignalingManager
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.models.CloudConfig
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.CryptoUtils
import vn.syreno.nvr.utils.NetUtils

object CloudService {
    /**
     * A var because stop() cancels it and puts a new scope in its place, so a later start() can
     * launch again. SupervisorJob keeps one failing child from cancelling the others.
     */
    private var serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Becomes true after the first non-empty ICE list is handled and never resets in this object,
     * so later runs of runCloudStartup skip the config write and restart.
     */
    private var iceServersApplied = false

    fun start() {
        serviceScope.launch { runCloudStartup() }
    }

    /**
     * Signaling disconnects first, then the bridge stops, then the scope is cancelled, which also
     * cancels a startup still running in it.
     */
    fun stop() {
        SignalingManager.disconnect()
        // Then stop the driver and cancel the coroutine scope.
        DcBridgeManager.stop()
        serviceScope.cancel()
        serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Every early return (no config, disabled, MQTT info missing) still calls registerAllStreams,
     * so go2rtc gets the camera streams without the cloud. Streams are not registered only when an
     * exception reaches the catch below.
     */
    internal suspend fun runCloudStartup() {
        // Set the reconnect callback so a reconnect restarts the full cloud startup sequence.
        CloudReconnectContext.reconnect = {
            this@CloudService.stop()
            // Launch on Dispatchers.IO directly (not serviceScope) so the job is NOT
            // parented to serviceScope — stop() → serviceScope.cancel() would otherwise
            // kill this coroutine mid-flight and the restart never completes.
            CoroutineScope(Dispatchers.IO).launch {
                runCloudStartup()
            }
        }
        try {
            delay(5000L)
            // syncYamlCamerasToDb runs before registerAllStreams so that cameras
            // found in YAML are in the Cameras DB table when registerAllStreams reads it.
            CameraService.syncYamlCamerasToDb()
            // These camera steps finish before any early return, so every path registers streams
            // from the updated tables.
            CameraService.backfillChannelIds()
            CameraService.ensureChannelAliasesInYaml()
            CameraService.reresolveStreamTransports()
            // Null means the settings table has no row with id 1.
            val config = readCloudConfig()
            if (config == null) {
                AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "NO_CONFIG", "No cloud config found, skipping connection")
                registerAllStreams()
                return
            }
            if (!config.enabled) {
                AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "DISABLED", "Cloud connection disabled")
                // Only the signaling state changes here: nothing is fetched and the bridge is not
                // started.
                SignalingManager.setDisabled()
                registerAllStreams()
                return
            }

            // The serial is set before the connecting state, so the state change already has it.
            SignalingManager.deviceSerial = config.serial
            SignalingManager.setConnecting()

            // 1. MQTT connection info
            val mqttInfo = SignalingHttpClient.fetchMqttConnectionInfo(config)
            if (mqttInfo == null) {
                // The bridge is not started and MQTT is not connected on this path. Only stream
                // registration runs.
                SignalingManager.setError("Server unreachable after 5 attempts")
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "HANDSHAKE_FAILED", "Could not reach cloud server")
                registerAllStreams()
                return
            }

            // 2. ICE servers
            val iceServers = SignalingHttpClient.fetchIceServers(config)

            // 3. Update go2rtc ICE config and restart if changed
            // Only on first connect — later reconnects skip it.
            if (!iceServersApplied && iceServers.isNotEmpty()) {
                // The flag is set whatever the result, so a missing or unchanged config file also
                // counts as applied. An empty ICE list leaves it false, so a later run tries
                // again.
                val hasChanges = applyIceServersToGo2Rtc(iceServers)
                iceServersApplied = true
                if (hasChanges) {
                    AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "WAITING_GO2RTC", "Waiting for go2rtc to restart...")
                }
            }

            // Wait for Frigate to come back up and go2rtc to be ready
            waitForGo2Rtc(timeoutMs = 30_000L)

            // 4. Register video streams with Go2RTC
            registerAllStreams()

            // 5. Start the DC bridge, then connect MQTT
            DcBridgeManager.start()
            // MQTT connects last, after streams are registered and the bridge is running.
            SignalingManager.connect(mqttInfo, iceServers)

        } catch (e: Exception) {
            // A null exception message logs an empty text. The error state falls back to "Startup
            // error".
            AppLogger.error(AppLogger.Module.SYSTEM, "CLOUD", "STARTUP_ERROR", e.message ?: "", e)
            SignalingManager.setError(e.message ?: "Startup error")
        }
    }

    /**
     * Reads only the row with id 1 and returns null if it is absent. A blank stored password, or
     * one that fails to decrypt, becomes "", so a bad ciphertext does not stop startup.
     */
    private fun readCloudConfig(): CloudConfigData? {
        return transaction {
            CloudConfig.select(
                CloudConfig.domain,
                CloudConfig.port,
                CloudConfig.username,
                CloudConfig.passwordEncrypted,
                CloudConfig.serial,
                CloudConfig.enabled
            ).where { CloudConfig.id eq 1 }.firstOrNull()
        }?.let { row ->
            CloudConfigData(
                domain = row[CloudConfig.domain],
                port = row[CloudConfig.port].toInt(),
                username = row[CloudConfig.username],
                password = row[CloudConfig.passwordEncrypted].takeIf { it.isNotBlank() }
                    ?.let {
                        try {
                            CryptoUtils.decrypt(it)
                        } catch (e: Exception) {
                            ""
                        }
                    } ?: "",
                serial = row[CloudConfig.serial],
                enabled = row[CloudConfig.enabled]
            )
        }
    }

    private suspend fun registerAllStreams() {
        val cameras = transaction { Cameras.selectAll().toList() }
        var registered = 0
        for (row in cameras) {
            // Skipped rows still count in total. registered counts successful calls, so it can
            // reach twice the row count.
            val channelId = row[Cameras.channelId] ?: continue  // no channelId → skip
            if (row[Cameras.slug].isBlank()) continue
            val mainName = "${channelId}_main"
            // The source is the local RTSP server at port 8554, keyed by slug. subRtspUrl only
            // decides whether a sub stream is added, and its value is never used.
            val mainSrc = "rtsp://127.0.0.1:8554/${row[Cameras.slug]}"
            if (Go2RtcClient.registerStreamSync(mainName, mainSrc)) registered++
            val subUrl = row[Cameras.subRtspUrl]
            if (!subUrl.isNullOrBlank()) {
                val subName = "${channelId}_sub"
                val subSrc = "rtsp://127.0.0.1:8554/${row[Cameras.slug]}_sub"
                if (Go2RtcClient.registerStreamSync(subName, subSrc)) registered++
            }
        }
        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STREAMS_REGISTERED", "registered=$registered total=${cameras.size}")
    }

    /** Returns true if config.yml was modified and the Frigate restart request succeeded, false otherwise. */
    @Suppress("UNCHECKED_CAST")
    private fun applyIceServersToGo2Rtc(iceServers: List<IceServer>): Boolean {
        // Without CONFIG_PATH the relative path resolves against the working directory.
        val configPath = System.getenv("CONFIG_PATH") ?: "config/config.yml"
        val file = File(configPath)
        if (!file.exists()) return false
        val yaml = Yaml()
        // An empty YAML document loads as null and returns false without writing.
        val config = yaml.load<MutableMap<String, Any>>(file.readText()) ?: return false

        // getOrPut creates missing go2rtc and webrtc maps. A non-map value under either key makes
        // the cast throw, and runCloudStartup's catch handles it.
        val go2rtc = config.getOrPut("go2rtc") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
        val webrtc = go2rtc.getOrPut("webrtc") { mutableMapOf<String, Any>() } as MutableMap<String, Any>

        val newIceList = iceServers.map { server ->
            mutableMapOf<String, Any>().also { m ->
                // For TURN UDP URLs: place TCP first, UDP second.
                // UDP is kept as fallback.
                val expandedUrls = server.urls.flatMap { url ->
                    if (url.contains("transport=udp", ignoreCase = true))
                        // Example: "turn:x:3478?transport=udp" becomes
                        // ["turn:x:3478?transport=tcp", "turn:x:3478?transport=udp"]. URLs without
                        // transport=udp pass through unchanged.
                        listOf(url.replace("transport=udp", "transport=tcp", ignoreCase = true), url)
                    else listOf(url)
                }
                m["urls"] = expandedUrls
                // A credential is written only alongside a username. A missing credential is
                // stored as "".
                if (!server.username.isNullOrEmpty()) {
                    m["username"] = server.username!!
                    m["credential"] = server.credential ?: ""
                }
            }
        }

        // Expand literal "{FRIGATE_HOST_IP}" markers in go2rtc candidates with the LAN IP.
        val hostIp = detectLanIp()
        var webrtcCandidatesChanged = false
        val rawCandidates = webrtc["candidates"] as? List<Any?>
        // An empty LAN IP leaves the candidates alone.
        if (hostIp.isNotEmpty() && rawCandidates != null) {
            val needsFix = rawCandidates.any { c ->
                val s = c?.toString() ?: ""
                s.contains("{FRIGATE_HOST_IP}") || s.startsWith("'{FRIGATE_HOST_IP}")
            }
            if (needsFix) {
                // Once any candidate holds the marker, every entry has its outer single quotes
                // stripped. Example: "'{FRIGATE_HOST_IP}:8555'" becomes "<LAN IP>:8555". Null
                // entries stay null.
                webrtc["candidates"] = rawCandidates.map { c ->
                    c?.toString()
                        ?.removePrefix("'")?.removeSuffix("'")
                        ?.replace("{FRIGATE_HOST_IP}", hostIp)
                }
                webrtcCandidatesChanged = true
                AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "GO2RTC_CANDIDATE_FIXED", "Replaced {FRIGATE_HOST_IP} → $hostIp in go2rtc candidates")
            }
        }

        // Compare desired ice_servers (URLs with their credentials) against existing — only write + restart when different.
        val existingIce = webrtc["ice_servers"] as? List<Any?>
        // Each URL becomes a key "url username credential". Example: urls [a, b] with user u and
        // credential c give "a u c" and "b u c". A missing key prints as "null" on both sides, so
        // the keys still match.
        val existingUrls = existingIce?.flatMap { entry ->
            ((entry as? Map<*, *>)?.get("urls") as? List<*>)
                ?.map { "$it ${(entry as Map<*, *>)["username"]} ${entry["credential"]}" } ?: emptyList()
        } ?: emptyList<String>()
        val wantedUrls = newIceList.flatMap { entry ->
            ((entry as? Map<*, *>)?.get("urls") as? List<*>)?.map { "$it ${entry["username"]} ${entry["credential"]}" } ?: emptyList()
        }
        // Comparing sets ignores order and duplicates, so reordering the TCP and UDP URLs is no
        // change. A missing ice_servers list always counts as changed.
        val iceChanged = existingIce == null || existingUrls.toSet() != wantedUrls.toSet()

        // Returning here leaves the file untouched and skips the restart.
        if (!iceChanged && !webrtcCandidatesChanged) {
            AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "GO2RTC_ICE_UNCHANGED", "go2rtc config already up to date, skipping restart")
            return false
        }
        webrtc["ice_servers"] = newIceList

        val options = DumperOptions()
        options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        // The whole map is written back in block style. SnakeYAML's load and dump drop the file's
        // comments and original layout.
        FileWriter(file).use { writer -> Yaml(options).dump(config, writer) }
        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "GO2RTC_ICE_UPDATED",
            "Updated go2rtc config: ${iceServers.size} ICE server(s), host=$hostIp — restarting Frigate")
        // True only when the file was rewritten and the restart call reports success.
        return CameraService.restartFrigate("ice_servers_apply")
    }

    /**
     * Detect the device's LAN IP. Used to substitute the literal `{FRIGATE_HOST_IP}`
     * marker in go2rtc candidate strings.
     */
    private fun detectLanIp(): String = NetUtils.lanIp()

    /** Wait until go2rtc is responding to API requests. Returns after first success or timeout. */
    private suspend fun waitForGo2Rtc(timeoutMs: Long) {
        // Each attempt has 1-second connect and read timeouts, with a 1-second pause between
        // attempts, so the wait can run a little past timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                val conn = (URL("http://127.0.0.1:1984/api/streams").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 1000; readTimeout = 1000
                }
                val code = conn.responseCode
                conn.disconnect()
                if (code in 200..299) {
                    AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "GO2RTC_READY", "go2rtc is up after Frigate restart")
                    return
                }
            } catch (_: Exception) { }
            delay(1000)
        }
        // Timing out only logs a warning. The caller goes on to register streams anyway.
        AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "GO2RTC_TIMEOUT", "go2rtc not ready within ${timeoutMs}ms")
    }

}
