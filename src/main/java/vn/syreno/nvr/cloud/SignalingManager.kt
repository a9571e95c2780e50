/*
 * Keeps the single MQTT signalling connection to the cloud and answers what arrives on it;
 * handleMqttMessage is the entry point for every incoming payload. A signal.connect.channel
 * new.response registers a session by mapping its receive topic to its send topic and subscribing
 * to the receive topic. Later WebRTC offers are answered on the send topic mapped from the topic
 * they arrived on, so offers on unregistered topics get no answer. Live offers are resolved to a
 * stream id and negotiated over local HTTP with fallbacks, playback offers become a VOD URL for
 * PlaybackPeerManager, and data offers go to DataChannelManagerDesktop. State is shared through
 * the object's fields and two concurrent maps, which disconnect() clears.
 */
package vn.syreno.nvr.cloud

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.PlaybackService
import vn.syreno.nvr.services.StreamOnlineTracker
import vn.syreno.nvr.utils.AppLogger

/**
 * Central state manager for the cloud MQTT connection.
 * Sessions are created on demand from server messages; WebRTC answers are
 * published only to the sessionPubTopics captured from confirmed sessions.
 */
object SignalingManager {

    /**
     * Written by the three setters below and by disconnect(); the internal setter also lets other
     * classes in this module update it directly.
     */
    var connectionState: CloudConnectionState = CloudConnectionState.DISABLED
        internal set

    /**
     * Only setError stores a message; setDisabled and setConnecting clear it, while disconnect()
     * leaves whatever was there.
     */
    var lastError: String? = null
        internal set
    /**
     * Empty until connect() runs; afterwards it is the source_id of every envelope this object
     * publishes.
     */
    var myPeerId: String = ""
        private set

    /** Main pub topic from the MQTT connection info. */
    var mainPubTopic: String = ""
        private set

    var deviceSerial: String = ""

    /**
     * Confirmed per-session pub topics, keyed by session sub topic.
     * Populated when server sends signal.connect.channel/new.response.
     * WebRTC answers are published to these topics.
     */
    val sessionPubBySubTopic = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Replaced on each connect() and set to null by disconnect(), after which publish() and the
     * session subscribe silently do nothing.
     */
    private var mqttClient: MqttAsyncClient? = null
    /**
     * Stored by connect() and handed to the playback and data-channel peers; the live path
     * negotiates over HTTP and does not use them.
     */
    private var iceServers: List<IceServer> = emptyList()
    /**
     * Replaced by startNotifier() and stopped by disconnect(); triggerChannelStateNotification()
     * checks it to decide whether a cloud link is active.
     */
    internal var notifier: ChannelStateNotifier? = null
    /**
     * Holds the running re-handshake loop so that scheduleReHandshake() and disconnect() can
     * cancel it, keeping at most one loop alive through this field.
     */
    private var reconnectJob: Job? = null
    /**
     * One shared Ktor client, used only by postOffer; requestTimeout is in milliseconds, so 10_000
     * gives each SDP POST ten seconds before it throws.
     */
    private val http = HttpClient(CIO) { engine { requestTimeout = 10_000 } }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its siblings;
     * Dispatchers.IO suits the blocking network and database work launched here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ─── State setters ────────────────────────────────────────────────────────

    fun setDisabled() {
        // Clearing lastError here and in setConnecting means a stale error never survives a move
        // out of the ERROR state.
        connectionState = CloudConnectionState.DISABLED
        lastError = null
    }

    fun setConnecting() {
        connectionState = CloudConnectionState.CONNECTING
        lastError = null
    }

    fun setError(msg: String) {
        connectionState = CloudConnectionState.ERROR
        lastError = msg
    }

    // ─── Connect ──────────────────────────────────────────────────────────────

    fun connect(mqttInfo: MqttConnectionInfo, servers: List<IceServer>) {
        // Peer id, main topic and ICE servers are stored before the client exists, so callbacks
        // and notifier lambdas that fire once the connection starts already see the new values.
        iceServers = servers
        myPeerId = mqttInfo.peerId
        mainPubTopic = mqttInfo.pubTopic

        // MemoryPersistence keeps in-flight QoS state only in memory, so unacknowledged messages
        // are lost if the process exits.
        val client = MqttAsyncClient(
            mqttInfo.serverUri,
            mqttInfo.clientId,
            MemoryPersistence(),
        )
        mqttClient = client

        // Reconnect backoff is capped at 5 * 60 * 1000 = 300,000 ms (five minutes);
        // connectionTimeout and keepAliveInterval are in seconds. With a clean session the broker
        // forgets subscriptions on each new connection, so session topics subscribed in
        // handleConnectChannel are not restored by the broker.
        val opts = MqttConnectOptions().apply {
            isAutomaticReconnect = true
            maxReconnectDelay = 5 * 60 * 1000
            isCleanSession = true
            connectionTimeout = 15
            keepAliveInterval = 30
            userName = mqttInfo.mqttUsername
            password = mqttInfo.mqttPassword.toCharArray()
        }

        // The callback is attached before connect() so no message can arrive without a handler.
        client.setCallback(SignalingManagerMqttCallback(client, mqttInfo))

        try {
            // The Paho connect call is asynchronous: success or failure is reported to the
            // listener later, and this catch only sees exceptions thrown while starting the
            // attempt.
            client.connect(opts, null, SignalingManagerConnectListener())
        } catch (e: Exception) {
            AppLogger.error(AppLogger.Module.SYSTEM, "CLOUD", "MQTT_CONNECT_ERROR", e.message ?: "", e)
            setError(e.message ?: "MQTT connect failed")
        }
    }

    /**
     * Cancelling the re-handshake first stops it from reconnecting mid-teardown; the maps are
     * cleared because their topics and offer ids belong to the old connection.
     */
    fun disconnect() {
        reconnectJob?.cancel()
        notifier?.stop()
        sessionPubBySubTopic.clear()
        liveSessionStreamIds.clear()
        // Each close step swallows its own exception so the client is always nulled and the state
        // always set to DISABLED.
        try {
            mqttClient?.disconnect()
        } catch (_: Exception) {}
        try {
            mqttClient?.close()
        } catch (_: Exception) {}
        mqttClient = null
        connectionState = CloudConnectionState.DISABLED
    }

    // ─── Publish helper ───────────────────────────────────────────────────────

    fun publish(topic: String, payload: String) {
        // Fire-and-forget: with no client or no live connection the message is dropped without a
        // log, and failures are only logged, so callers never learn whether it went out. QoS 1 is
        // at-least-once, so receivers may see duplicates.
        try {
            mqttClient?.let { c ->
                if (c.isConnected) {
                    val msg = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply { qos = 1 }
                    c.publish(topic, msg)
                }
            }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PUBLISH_FAIL", "$topic: ${e.message}")
        }
    }

    // ─── Channel state notification ───────────────────────────────────────────

    fun triggerChannelStateNotification() {
        // Read once into a local so the null check and the call act on the same notifier instance.
        val n = notifier
        if (n == null) {
            AppLogger.warn(
                AppLogger.Module.SYSTEM, "CLOUD", "NOTIFY_TRIGGER_SKIP",
                "No active notifier (not connected to cloud)",
            )
            return
        }
        AppLogger.info(
            AppLogger.Module.SYSTEM, "CLOUD", "NOTIFY_TRIGGER",
            "Triggering immediate channel state notification",
        )
        n.triggerNow()
    }

    /**
     * The previous notifier is stopped first so two notification loops never publish side by side.
     * Topic and peer id are passed as lambdas, so each notification reads the current values
     * rather than those at start time.
     */
    internal fun startNotifier(client: MqttAsyncClient) {
        notifier?.stop()
        notifier = ChannelStateNotifier(
            ::publish,
            { mainPubTopic },
            { myPeerId },
            ::getCameraStatusList,
        ).also { it.start() }
    }

    /**
     * Returns emptyList() when no camera row has a channel id, null when no camera state is known
     * or the database read fails, and otherwise one pair per known camera. Example: channels 1, 2,
     * 3 with the tracker reporting true, unknown, false give [(1, online), (3, offline)]; if all
     * three were unknown the result would be null, not empty.
     */
    private fun getCameraStatusList(): List<Pair<String, String>>? {
        return try {
            // mapNotNull drops rows whose channelId column is null, so they are never reported.
            val channelIds = transaction {
                Cameras.selectAll().mapNotNull { it[Cameras.channelId] }
            }
            if (channelIds.isEmpty()) return emptyList()
            // Only report cameras whose state is known; unknown cameras are omitted.
            channelIds.mapNotNull { id ->
                val online = StreamOnlineTracker.stateOf(id) ?: return@mapNotNull null
                id to if (online) "online" else "offline"
            }.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "CAMERA_STATUS_FAIL", e.message ?: "")
            null
        }
    }

    // ─── Incoming MQTT message handling ──────────────────────────────────────

    val liveSessionStreamIds = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Every failure, including unparsable JSON or a non-object root, is caught at the bottom and
     * logged, so one bad message never propagates to the caller. A payload lacking context or type
     * returns silently without any log.
     */
    internal suspend fun handleMqttMessage(topic: String, payload: String) {
        try {
            val json    = Json.parseToJsonElement(payload).jsonObject
            val context = json["context"]?.jsonPrimitive?.content ?: return
            val type    = json["type"]?.jsonPrimitive?.content ?: return
            // A missing data_encode_type counts as "none", so data is then taken as an inline JSON
            // object.
            val encType = json["data_encode_type"]?.jsonPrimitive?.content ?: "none"

            AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "MSG_IN",
                "context=$context type=$type encode=$encType topic=${topic.takeLast(30)}")

            // data may be base64-encoded JSON object or a raw JSON object
            val data: JsonObject? = if (encType == "base64") {
                // In base64 mode any decode or parse failure, or a data field that is not a
                // string, leaves data null but the message is still routed; handlers needing data
                // then return early. Outside base64 mode, data is used only when it is already a
                // JSON object, otherwise it is null.
                try {
                    val raw = json["data"]?.jsonPrimitive?.content ?: ""
                    val decoded = String(Base64.getDecoder().decode(raw), Charsets.UTF_8)
                    Json.parseToJsonElement(decoded).jsonObject
                } catch (e: Exception) {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "BASE64_DECODE_FAIL", e.message ?: "")
                    null
                }
            } else {
                (json["data"] as? JsonObject)
            }

            when {
                // Routing needs both context and type to match; anything else falls to the
                // unhandled log at the end.
                context == "signal.connect.channel" && type == "new.response" -> {
                    AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STEP2_SESSION",
                        "New session from server — subscribing topics")
                    handleConnectChannel(json, data)
                }

                context == "signal.manager" && type == "send-action" -> {
                    AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STEP3_CMD",
                        "Dispatching manager command")
                    // The dispatcher receives both the raw envelope and the decoded data object.
                    CommandDispatcher.dispatch(json, data)
                }

                context == "signal.webrtc" && type == "offer" -> {
                    // A missing extend object or type yields "", which reaches the unknown-type
                    // warning; the DEBUG variants share the handler of their plain type.
                    val extendType = json["extend"]?.jsonObject?.get("type")?.jsonPrimitive?.content ?: ""
                    val offerId    = json["offerid"]?.jsonPrimitive?.content
                    AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STEP3_WEBRTC",
                        "WebRTC offer type=$extendType offerId=$offerId")
                    when (extendType) {
                        "LIVE_DEBUG", "LIVE" -> handleLiveOffer(topic, json, data)
                        "PLAYBACK", "PLAYBACK_DEBUG" -> handlePlaybackOffer(topic, json, data)
                        "DATA" -> handleDataOffer(topic, json, data)
                        else -> AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "WEBRTC_UNKNOWN_TYPE",
                            "extend.type=$extendType")
                    }
                }

                context == "signal.webrtc" && type == "icecandidate" -> {
                    // Only offer ids recorded by the live path are held in liveSessionStreamIds,
                    // so candidates for those are dropped and every other candidate, including
                    // playback ones, goes to DataChannelManagerDesktop as raw JSON text. A missing
                    // offerid becomes "" and is forwarded.
                    val offerId = json["offerid"]?.jsonPrimitive?.content ?: ""
                    if (liveSessionStreamIds.containsKey(offerId)) {
                        // Candidates for live sessions are not forwarded
                    } else {
                        DataChannelManagerDesktop.handleIceCandidate(json.toString())
                    }
                }

                else -> AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "MSG_UNHANDLED",
                    "context=$context type=$type")
            }
        } catch (e: Exception) {
            // The exception class name is logged because many JSON accessor errors carry little
            // message text.
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "MSG_HANDLE_ERROR",
                "${e::class.simpleName}: ${e.message}")
        }
    }

    // ─── Step 2: new session creation ────────────────────────────────────────

    private fun handleConnectChannel(json: JsonObject, data: JsonObject?) {
        // Expects data.transports.transport_infos as an array of entries; only entries with type
        // "mqtt" are read, and within each, functions entries without a path are skipped. A
        // "received" path is the topic to subscribe to and a "send" path the topic to publish on;
        // if several appear, the last of each kind wins.
        if (data == null) return
        val transports     = data["transports"]?.jsonObject ?: return
        val transportInfos = transports["transport_infos"]?.jsonArray ?: return

        var sessionSubTopic: String? = null
        var sessionPubTopic: String? = null

        for (info in transportInfos) {
            val infoObj = info.jsonObject
            if (infoObj["type"]?.jsonPrimitive?.content != "mqtt") continue
            val mqttData = infoObj["data"]?.jsonObject ?: continue
            // A missing functions array skips just that transport entry rather than aborting the
            // whole scan.
            for (f in mqttData["functions"]?.jsonArray ?: continue) {
                val fo   = f.jsonObject
                val fn   = fo["function"]?.jsonPrimitive?.content
                val path = fo["path"]?.jsonPrimitive?.content ?: continue
                when (fn) {
                    "received" -> sessionSubTopic = path
                    "send"     -> sessionPubTopic = path
                }
            }
        }

        // Both topics are required; if either is absent nothing is stored, subscribed or
        // announced.
        val subTopic = sessionSubTopic
        if (subTopic == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "SESSION_MISSING_SUB",
                "No sessionSubTopic in response")
            return
        }
        val pubTopic = sessionPubTopic
        if (pubTopic == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "SESSION_MISSING_PUB",
                "No sessionPubTopic in response")
            return
        }

        // A missing channel_id becomes "" and is still echoed in both session events.
        val channelId = data["channel_id"]?.jsonPrimitive?.content ?: ""
        // The mapping is stored before subscribing so an offer arriving right after the
        // subscription already finds its send topic.
        sessionPubBySubTopic[subTopic] = pubTopic
        // If subscribe throws, the exception reaches handleMqttMessage's catch and neither session
        // event is published; with no client the call is skipped and both events are then dropped
        // by publish().
        mqttClient?.subscribe(subTopic, 1)
        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STEP2_SESSION_OK",
            "channelId=$channelId sub=...${subTopic.takeLast(20)} pub=...${pubTopic.takeLast(20)}")

        // join_channel then ready
        publishSessionEvent("peer.event.join_channel", pubTopic, channelId)
        publishSessionEvent("peer.event.ready", pubTopic, channelId)
    }

    /**
     * Builds the shared signalling envelope with an empty data object, target "server" and
     * inherited auth; the answer builders below use the same envelope fields.
     */
    private fun publishSessionEvent(eventType: String, pubTopic: String, channelId: String) {
        val payload = buildJsonObject {
            put("context", "signal.connect.channel")
            put("type",    eventType)
            put("source_id", myPeerId)
            put("target_id", "server")
            put("channel_id", channelId)
            put("auth", buildJsonObject { put("type", "inherit") })
            put("version", "1.0.2.3")
            put("data_encode_type", "none")
            put("data", buildJsonObject {})
        }.toString()
        publish(pubTopic, payload)
    }

    // ─── Live SDP proxy ──────────────────────────────────────────────────────

    private suspend fun handleLiveOffer(topic: String, json: JsonObject, data: JsonObject?) {
        // A missing offer id, extend.src or registered session ends the handler with no answer at
        // all, because there is no send topic or id to reply with.
        val offerId         = json["offerid"]?.jsonPrimitive?.content ?: return
        val profileToken    = json["extend"]?.jsonObject?.get("src")?.jsonPrimitive?.content ?: return
        val sessionPubTopic = sessionPubBySubTopic[topic] ?: return

        // The SDP is re-read from the raw envelope; a decode failure here is outside the try
        // below, so it reaches handleMqttMessage's catch and no answer is sent.
        val encType = json["data_encode_type"]?.jsonPrimitive?.content
        val sdpText = if (encType == "base64") {
            val raw = String(Base64.getDecoder().decode(json["data"]?.jsonPrimitive?.content ?: ""), Charsets.UTF_8)
            Json.parseToJsonElement(raw).jsonObject["sdp"]?.jsonPrimitive?.content
        } else {
            data?.let { it["sdp"]?.jsonPrimitive?.content }
        } ?: return

        // An unresolvable token is answered with the "Camera not found" error answer instead of
        // being ignored.
        val streamId = resolveStreamId(profileToken) ?: run {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "LIVE_TOKEN_UNRESOLVED",
                "offerId=$offerId token=$profileToken")
            publishLiveErrorAnswer(json, sessionPubTopic, offerId, profileToken)
            return
        }
        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STEP3_LIVE_OFFER",
            "offerId=$offerId token=$profileToken → stream=$streamId")
        // The offer is recorded before negotiation so ICE candidates arriving during the HTTP
        // round trip are already recognised as live and dropped; negotiateLiveSdp may overwrite
        // the value with a fallback stream id.
        liveSessionStreamIds[offerId] = streamId

        try {
            val answerSdp = negotiateLiveSdp(streamId, sdpText, offerId) ?: run {
                publishLiveErrorAnswer(json, sessionPubTopic, offerId, profileToken)
                return
            }
            // The answer is wrapped as {type, sdp} JSON and then base64-encoded, the same shape
            // offers arrive in; it goes back to the offer's source_id, or "server" when that is
            // absent.
            val answerJson = buildJsonObject { put("type", "answer"); put("sdp", answerSdp) }.toString()
            val b64 = Base64.getEncoder().encodeToString(answerJson.toByteArray(Charsets.UTF_8))
            val answerMsg = buildJsonObject {
                put("context", "signal.webrtc")
                put("type", "answer")
                put("source_id", myPeerId)
                put("target_id", json["source_id"]?.jsonPrimitive?.content ?: "server")
                put("offerid", offerId)
                put("channel_id", json["channel_id"]?.jsonPrimitive?.content ?: "")
                put("auth", buildJsonObject { put("type", "inherit") })
                put("version", "1.0.2.3")
                put("data_encode_type", "base64")
                put("data", b64)
            }.toString()
            publish(sessionPubTopic, answerMsg)
        } catch (e: Exception) {
            // HTTP failures, including the ten-second timeout, are only logged here, so no answer
            // reaches the peer.
            AppLogger.error(AppLogger.Module.SYSTEM, "CLOUD", "LIVE_OFFER_ERROR", e.message ?: "", e)
        }
    }

    /** Returns true if this machine has /dev/dri/renderD128 (VAAPI-capable GPU). */
    private val hasVaapi: Boolean by lazy { java.io.File("/dev/dri/renderD128").exists() }

    /**
     * POST sdpOffer to go2rtc for the given streamId.
     * Returns (answer SDP, "") on success, or (null, error body) on failure.
     */
    private suspend fun postOffer(streamId: String, sdpText: String, offerId: String): Pair<String?, String> {
        // The stream id goes into the query string unencoded. A non-2xx status is returned as
        // (null, body), while network errors and timeouts throw to the caller.
        val url = "http://127.0.0.1:1984/api/webrtc?src=$streamId"
        val response = http.post(url) {
            contentType(ContentType("application", "sdp"))
            setBody(sdpText)
        }
        val body = response.bodyAsText()
        if (response.status.isSuccess()) return body to ""
        AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "LIVE_GO2RTC_ERROR",
            "go2rtc ${response.status.value} for stream=$streamId offerId=$offerId body=${body.take(200)}")
        return null to body
    }

    /**
     * Try to get a go2rtc WebRTC answer for streamId:
     *
     * 1. Direct attempt
     * 2. On "codecs not matched": swap a _main stream for its _sub stream
     * 3. On-the-fly FFmpeg transcode to H.264 (hardware VAAPI if /dev/dri/renderD128 exists)
     *    → register temp h264 stream in go2rtc → retry
     */
    private suspend fun negotiateLiveSdp(streamId: String, sdpText: String, offerId: String): String? {
        // 1. Try direct
        val (answer, errBody) = postOffer(streamId, sdpText, offerId)
        // Step 1 succeeds with any 2xx response; its body is the answer SDP.
        if (answer != null) return answer

        // Only a body containing "codecs not matched" (any case) starts the fallbacks; any other
        // failure returns null at once, which the caller turns into an error answer.
        val isCodecMismatch = errBody.contains("codecs not matched", ignoreCase = true)
        if (!isCodecMismatch) return null   // Other error — no point retrying

        AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "LIVE_CODEC_MISMATCH",
            "stream=$streamId offerId=$offerId — camera is likely H.265; trying fallbacks")

        // 2. _main → _sub swap
        if (streamId.endsWith("_main")) {
            // Example: "3_main" becomes "3_sub". The sub attempt's error body is ignored, and if
            // it fails the transcode below still starts from the original main stream; ids not
            // ending in "_main" skip straight to step 3.
            val subId = streamId.removeSuffix("_main") + "_sub"
            val (subAnswer, _) = postOffer(subId, sdpText, offerId)
            if (subAnswer != null) {
                AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "LIVE_FALLBACK_SUB",
                    "offerId=$offerId $streamId → $subId (H.265 main, serving sub instead)")
                // The record is updated so the tracked stream id is the one actually served.
                liveSessionStreamIds[offerId] = subId
                return subAnswer
            }
        }

        // 3. FFmpeg on-the-fly transcode — register a temp stream in go2rtc then route to it.
        val tmpId = "${streamId}_h264"
        // The temporary id is the original plus "_h264", e.g. "3_main_h264"; hasVaapi is checked
        // once per process by lazy, so a render node added later is not noticed.
        val ffmpegSrc = if (hasVaapi) {
            "ffmpeg:$streamId#video=h264#hardware"
        } else {
            "ffmpeg:$streamId#video=h264"
        }
        // If the temporary stream cannot be registered, no transcode offer is attempted and the
        // caller sends an error answer.
        val registered = Go2RtcClient.registerStreamSync(tmpId, ffmpegSrc)
        if (!registered) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "LIVE_TRANSCODE_REGISTER_FAIL",
                "offerId=$offerId could not register $tmpId")
            return null
        }

        val (transcodeAnswer, _) = postOffer(tmpId, sdpText, offerId)
        return if (transcodeAnswer != null) {
            AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "LIVE_FALLBACK_TRANSCODE",
                "offerId=$offerId $streamId → $tmpId (hardware=$hasVaapi)")
            // On success the offer is tied to the transcoded stream, so its candidates stay
            // filtered as live.
            liveSessionStreamIds[offerId] = tmpId
            transcodeAnswer
        } else {
            AppLogger.error(AppLogger.Module.SYSTEM, "CLOUD", "LIVE_ALL_FALLBACKS_FAILED",
                "offerId=$offerId stream=$streamId — no H.264 route available", null)
            null
        }
    }

    /**
     * Missing token, session or SDP are logged and dropped without any answer; after the SDP is
     * found, every failure (bad token, unknown channel, no peer answer, exception) sends the
     * "Recording not found" answer.
     */
    private suspend fun handlePlaybackOffer(topic: String, json: JsonObject, data: JsonObject?) {
        val offerId    = json["offerid"]?.jsonPrimitive?.content ?: return
        val token      = json["extend"]?.jsonObject?.get("src")?.let { it.jsonPrimitive.content }
        if (token == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_NO_TOKEN", "offerId=$offerId missing extend.src")
            return
        }
        val pubTopic   = sessionPubBySubTopic[topic]
        if (pubTopic == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_NO_SESSION", "offerId=$offerId topic not in sessions")
            return
        }

        val encType  = json["data_encode_type"]?.jsonPrimitive?.content
        // As in the live path, a decode failure here is outside the try and ends in
        // handleMqttMessage's catch with no answer.
        val sdpText  = if (encType == "base64") {
            val raw = String(Base64.getDecoder().decode(json["data"]?.jsonPrimitive?.content ?: ""), Charsets.UTF_8)
            Json.parseToJsonElement(raw).jsonObject["sdp"]?.jsonPrimitive?.content
        } else data?.let { it["sdp"]?.jsonPrimitive?.content }

        if (sdpText == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_NO_SDP", "offerId=$offerId no SDP in offer")
            return
        }

        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STEP3_PLAYBACK_OFFER", "offerId=$offerId token=$token")

        // The parsed token supplies the channel id and the start and end seconds that select the
        // recording window for vodUrl.
        val parsed = PlaybackService.parseToken(token)
        if (parsed == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_TOKEN_INVALID", "offerId=$offerId token=$token")
            publishPlaybackErrorAnswer(json, pubTopic, offerId, token)
            return
        }
        val slug = PlaybackService.channelToSlug(parsed.channelId)
        if (slug == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_NO_SLUG", "offerId=$offerId channelId=${parsed.channelId}")
            publishPlaybackErrorAnswer(json, pubTopic, offerId, token)
            return
        }
        val vodUrl = PlaybackService.vodUrl(slug, parsed.startSec, parsed.endSec)
        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_STREAM_READY",
            "offerId=$offerId vodUrl=$vodUrl — forwarding SDP to dc-bridge")

        try {
            // onPlaybackStarted runs only when the peer produced an answer, and before that answer
            // is published.
            val sdpAnswer = PlaybackPeerManager.handleOffer(sdpText, vodUrl, iceServers)
            if (sdpAnswer != null) {
                vn.syreno.nvr.cloud.handlers.PlaybackCommandHandler.onPlaybackStarted(parsed.channelId, token)
                val answerJson = buildJsonObject { put("type", "answer"); put("sdp", sdpAnswer) }.toString()
                val b64 = Base64.getEncoder().encodeToString(answerJson.toByteArray(Charsets.UTF_8))
                val answerMsg = buildJsonObject {
                    put("context", "signal.webrtc")
                    put("type", "answer")
                    put("source_id", myPeerId)
                    put("target_id", json["source_id"]?.jsonPrimitive?.content ?: "server")
                    put("offerid", offerId)
                    put("channel_id", json["channel_id"]?.jsonPrimitive?.content ?: "")
                    put("auth", buildJsonObject { put("type", "inherit") })
                    put("version", "1.0.2.3")
                    put("data_encode_type", "base64")
                    put("data", b64)
                    // Unlike the live success answer, the playback answer echoes extend with type
                    // PLAYBACK and the original token.
                    put("extend", buildJsonObject { put("type", "PLAYBACK"); put("src", token) })
                }.toString()
                publish(pubTopic, answerMsg)
                AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_ANSWER_SENT", "offerId=$offerId vodUrl=$vodUrl")
            } else {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_DCBRIDGE_ERROR",
                    "dc-bridge returned no answer for offerId=$offerId vodUrl=$vodUrl")
                publishPlaybackErrorAnswer(json, pubTopic, offerId, token)
            }
        } catch (e: Exception) {
            AppLogger.error(AppLogger.Module.SYSTEM, "CLOUD", "PLAYBACK_OFFER_ERROR", e.message ?: "", e)
            publishPlaybackErrorAnswer(json, pubTopic, offerId, token)
        }
    }

    /**
     * The peer receives an ordinary answer envelope whose inner sdp is empty and which carries an
     * error code and message; the same fixed code and text are sent for every playback failure.
     */
    internal suspend fun publishPlaybackErrorAnswer(json: JsonObject, pubTopic: String, offerId: String, token: String) {
        val errAnswer = buildJsonObject {
            put("type", "answer"); put("sdp", "")
            put("error_code", "E0013"); put("message", "Recording not found")
        }.toString()
        val b64 = Base64.getEncoder().encodeToString(errAnswer.toByteArray(Charsets.UTF_8))
        val msg = buildJsonObject {
            put("context", "signal.webrtc")
            put("type", "answer")
            put("source_id", myPeerId)
            put("target_id", json["source_id"]?.jsonPrimitive?.content ?: "server")
            put("offerid", offerId)
            put("channel_id", json["channel_id"]?.jsonPrimitive?.content ?: "")
            put("auth", buildJsonObject { put("type", "inherit") })
            put("version", "1.0.2.3")
            put("data_encode_type", "base64")
            put("data", b64)
            put("extend", buildJsonObject { put("type", "PLAYBACK"); put("src", token) })
        }.toString()
        publish(pubTopic, msg)
    }

    /**
     * Tries three forms in order: MediaProfile tokens, playback_ names, then a database lookup.
     * Example: "MediaProfile00301" gives groups "003" and "01", hence "3_main";
     * "MediaProfile00002" gives "000", trimmed to "" and restored to "0", hence "0_sub". Any
     * second pair other than "01" means sub, and the regex needs exactly five digits, so
     * "MediaProfile0301" goes to the database.
     */
    internal fun resolveStreamId(profileToken: String): String? {
        // Format: MediaProfile{NNN}{SS} where NNN = zero-padded channelId, SS = "01" for main, otherwise sub
        val m = Regex("""^MediaProfile(\d{3})(\d{2})$""").find(profileToken)
        if (m != null) {
            val camStr = m.groupValues[1]
            // Strip leading zeros but preserve channel id 0
            val chanId = camStr.trimStart('0').ifEmpty { "0" }
            val stream = if (m.groupValues[2] == "01") "main" else "sub"
            return "${chanId}_$stream"
        }
        // Playback tokens are used as go2rtc stream names directly.
        if (profileToken.startsWith("playback_")) {
            AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "RESOLVE_PLAYBACK_STREAM",
                "token=$profileToken → using as go2rtc playback stream directly")
            return profileToken
        }
        // Fallback: DB lookup by mainToken, then by subToken
        return try {
            // The main-token match is checked first, so a token present in both columns resolves
            // to the main stream; a database error yields null.
            transaction {
                val row = Cameras.selectAll()
                    .where { Cameras.mainToken eq profileToken }
                    .firstOrNull()
                // A matching row with a null channelId falls through to the sub-token lookup
                // instead of returning.
                if (row != null) row[Cameras.channelId]?.let { return@transaction "${it}_main" }
                val subRow = Cameras.selectAll()
                    .where { Cameras.subToken eq profileToken }
                    .firstOrNull()
                if (subRow != null) subRow[Cameras.channelId]?.let { return@transaction "${it}_sub" }
                null
            }
        } catch (_: Exception) { null }
    }

    /**
     * Sent both for unresolvable tokens and when every negotiation fallback fails, always with
     * extend type LIVE and the original token.
     */
    internal suspend fun publishLiveErrorAnswer(json: JsonObject, pubTopic: String, offerId: String, profileToken: String) {
        val errAnswer = buildJsonObject {
            put("type", "answer"); put("sdp", "")
            put("error_code", "E0007"); put("message", "Camera not found")
        }.toString()
        val b64 = java.util.Base64.getEncoder().encodeToString(errAnswer.toByteArray(Charsets.UTF_8))
        val msg = buildJsonObject {
            put("context", "signal.webrtc")
            put("type", "answer")
            put("source_id", myPeerId)
            put("target_id", json["source_id"]?.jsonPrimitive?.content ?: "server")
            put("offerid", offerId)
            put("channel_id", json["channel_id"]?.jsonPrimitive?.content ?: "")
            put("auth", buildJsonObject { put("type", "inherit") })
            put("version", "1.0.2.3")
            put("data_encode_type", "base64")
            put("data", b64)
            put("extend", buildJsonObject { put("type", "LIVE"); put("src", profileToken) })
        }.toString()
        publish(pubTopic, msg)
    }

    // ─── Data channel offer/answer ───────────────────────────────────────────

    private suspend fun handleDataOffer(topic: String, json: JsonObject, data: JsonObject?) {
        // message_id, channel_id and the sender id are passed through to DataChannelManagerDesktop
        // along with the ICE servers; none of the failure paths here sends an error answer.
        val offerId        = json["offerid"]?.jsonPrimitive?.content ?: return
        val clientMsgId    = json["message_id"]?.jsonPrimitive?.content ?: ""
        val channelId      = json["channel_id"]?.jsonPrimitive?.content ?: ""
        val targetId       = json["source_id"]?.jsonPrimitive?.content ?: "server"
        // The log includes the number of registered sessions to show whether any session exists
        // yet.
        val sessionPubTopic = sessionPubBySubTopic[topic] ?: run {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DATA_OFFER_NO_SESSION",
                "topic ...${topic.takeLast(20)} not in sessionPubBySubTopic (sessions: ${sessionPubBySubTopic.size})")
            return
        }

        val encType = json["data_encode_type"]?.jsonPrimitive?.content
        val sdpText = if (encType == "base64") {
            val raw = String(Base64.getDecoder().decode(json["data"]?.jsonPrimitive?.content ?: ""), Charsets.UTF_8)
            Json.parseToJsonElement(raw).jsonObject["sdp"]?.jsonPrimitive?.content
        } else {
            data?.let { it["sdp"]?.jsonPrimitive?.content }
        } ?: return

        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STEP3_DATA_OFFER",
            "offerId=$offerId channelId=$channelId → forwarding to dc-bridge")

        try {
            // A null answer is only logged; the offering peer receives nothing.
            val sdpAnswer = DataChannelManagerDesktop.handleOffer(sdpText, offerId, clientMsgId, channelId, targetId, iceServers)
            if (sdpAnswer == null) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_OFFER_FAIL", "dc-bridge returned no answer — ensure dc-bridge binary is at ./data/dc-bridge")
                return
            }

            val answerJson = buildJsonObject { put("type", "answer"); put("sdp", sdpAnswer) }.toString()
            val b64 = Base64.getEncoder().encodeToString(answerJson.toByteArray(Charsets.UTF_8))
            val answerMsg = buildJsonObject {
                put("context", "signal.webrtc")
                put("type", "answer")
                put("source_id", myPeerId)
                // The answer targets the offer's sender, or "server" when source_id was absent.
                put("target_id", targetId)
                put("offerid", offerId)
                put("channel_id", channelId)
                put("auth", buildJsonObject { put("type", "inherit") })
                put("version", "1.0.2.3")
                put("data_encode_type", "base64")
                put("data", b64)
            }.toString()
            publish(sessionPubTopic, answerMsg)
        } catch (e: Exception) {
            AppLogger.error(AppLogger.Module.SYSTEM, "CLOUD", "DATA_OFFER_ERROR", e.message ?: "", e)
        }
    }

    // ─── Re-handshake ────────────────────────────────────────────────────────

    internal fun scheduleReHandshake() {
        // The old loop is cancelled before the new one starts, so this field never tracks two
        // loops at once.
        reconnectJob?.cancel()
        reconnectJob = scope.launch(block = SignalingManagerReHandshakeLoop())
    }
}
