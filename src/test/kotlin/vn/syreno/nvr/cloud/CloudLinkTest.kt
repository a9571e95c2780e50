/*
 * Drives the nvr's cloud link end to end in the order fixed by @Order, since later tests reuse the
 * state the first one builds: the stored cloud config, the handshake CloudSignaling records, the
 * MQTT peer's subscriptions and the Cameras rows. Test 1 posts the config, waits for
 * SignalingManager to reach CONNECTED and subscribes the peer to the device's pub topic and the
 * session's up topic. Later tests publish send-actions and WebRTC offers through command() and
 * offer(), and await() takes each reply from the shared inbox that the subscription callbacks
 * fill. Other tests call the /internal/dc/command dispatcher, the token helpers, PlaybackStreamer
 * and the go2rtc ICE update directly, and cleanup() stops the services and deletes the recordings
 * the tests wrote.
 */
package vn.syreno.nvr.cloud

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.File
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import org.slf4j.LoggerFactory
import stubs.CloudSignaling
import stubs.FrigateStub
import vn.syreno.nvr.NvrTestApp
import vn.syreno.nvr.cloud.handlers.CameraCommandHandler
import vn.syreno.nvr.json
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.models.CloudConfig
import vn.syreno.nvr.services.CloudService
import vn.syreno.nvr.services.PlaybackService
import vn.syreno.nvr.services.PlaybackStreamer
import vn.syreno.nvr.services.StreamOnlineTracker
import vn.syreno.nvr.utils.CryptoUtils

/** The cloud link against the signaling stand-in, mosquitto (MQTT_URL), the Frigate/go2rtc stand-in and stubs/dc-bridge. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CloudLinkTest {
    /**
     * Kept in the companion because JUnit makes a new instance per test method, while these values
     * must last across the ordered tests.
     */
    companion object {
        const val SLUG = "i9cloud"
        const val CH = "91"
        const val SERIAL = "VMSAV000123"
        const val REC = 1741064760L // 2025-03-04T05:06:00Z
        /**
         * Binds port 0 to get a free port and closes it before CloudSignaling listens there.
         */
        val signaling = CloudSignaling(ServerSocket(0).use { it.localPort })
        /**
         * Lazy, so the app starts only when test 1 first touches http, after config.yml and
         * FrigateStub are in place.
         */
        val http by lazy { NvrTestApp.client() }
        /**
         * Filled on paho's callback thread with (topic, parsed payload) pairs and drained by
         * await() on the test thread.
         */
        val inbox = LinkedBlockingQueue<Pair<String, JsonObject>>()
        val peer = MqttClient(System.getenv("MQTT_URL"), "i9-cloud-peer", MemoryPersistence())
        /**
         * Read anew on each use, so it follows a later handshake; last() throws while no handshake
         * has been recorded.
         */
        val hs get() = signaling.handshakes.last()

        @JvmStatic
        @AfterAll
        fun cleanup() {
            CloudService.stop()
            signaling.stop()
            FrigateStub.stop()
            if (peer.isConnected) peer.disconnect()
            // Removes the recording folder that FrigateStub.record wrote for SLUG at REC.
            File(FrigateStub.media, "recordings/2025-03-04/05/$SLUG").deleteRecursively()
            (0..2).forEach { File(FrigateStub.media, "recordings/2025-03-06/0$it/i9long").deleteRecursively() }
        }

        /**
         * A minimal offer with one recvonly H264 video line on payload 102 and one data-channel
         * line; test 3 checks that answers keep these.
         */
        const val OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 102\r\na=mid:0\r\na=recvonly\r\na=rtpmap:102 H264/90000\r\n" +
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:1\r\n"
    }

    /**
     * Walks nested objects by key; a missing key or a non-object value throws and fails the test.
     */
    private fun JsonObject.o(vararg path: String): JsonObject = path.fold(this) { j, k -> j[k]!!.jsonObject }
    /**
     * Gives a primitive's content as text, so numbers and booleans compare as strings such as
     * "false" or "2.0".
     */
    private fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content

    /** The next message on [topic] that [match]es, skipping others (e.g. heartbeats). */
    private fun await(topic: String, match: (JsonObject) -> Boolean): JsonObject {
        // One 20 s deadline for the whole wait, however many messages arrive.
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            // Polls in 1 s steps so the deadline is checked even while nothing arrives.
            val (t, m) = inbox.poll(1, TimeUnit.SECONDS) ?: continue
            // Messages that do not match are dropped from the queue, not put back, so a later
            // await() cannot see them.
            if (t == topic && match(m)) return m
        }
        error("no matching message on $topic")
    }

    /**
     * QoS 1 and not retained, so a message goes only to subscribers present when it is sent.
     */
    private fun publish(topic: String, json: String) = peer.publish(topic, json.toByteArray(), 1, false)

    /** A send-action from the cloud on the device's topic; returns the envelope body of its response. */
    private fun command(component: String, body: String): JsonObject {
        // A fresh id per call lets await() pick this command's response out of other traffic.
        val id = UUID.randomUUID().toString()
        // Sent on the handshake's sub topic with data_encode_type none, so the body travels as
        // plain JSON.
        publish(hs.subTopic, """{"context":"signal.manager","type":"send-action","message_id":"$id","source_id":"cloud",
            "data_encode_type":"none","data":{"envelope":{"header":{"component":"$component"},"body":$body}}}""")
        // The reply comes on the pub topic as send-action.response with the same message_id; only
        // data.envelope.body is returned.
        return await(hs.pubTopic) { it.s("type") == "send-action.response" && it.s("message_id") == id }.o("data", "envelope", "body")
    }

    /** A WebRTC offer on the session topic; returns the decoded answer and its envelope. */
    private fun offer(type: String, src: String, offerId: String): Pair<JsonObject, JsonObject> {
        // extend.type and extend.src pick the stream kind and its source; encodeToString turns the
        // SDP's CRLFs into an escaped JSON string.
        publish("p2p/i9-session/down", """{"context":"signal.webrtc","type":"offer","offerid":"$offerId","source_id":"viewer",
            "channel_id":"$CH","extend":{"type":"$type","src":"$src"},"data_encode_type":"none","data":{"sdp":${Json.encodeToString(OFFER)}}}""")
        val msg = await("p2p/i9-session/up") { it.s("type") == "answer" && it.s("offerid") == offerId }
        // The answer's data field is Base64 of a JSON object, decoded here and returned with the
        // raw message for its envelope fields.
        return Json.parseToJsonElement(String(Base64.getDecoder().decode(msg.s("data")))).jsonObject to msg
    }

    @Test
    @Order(1)
    fun `cloud config and serial, handshake, stream registration, MQTT link and channel states`() = runBlocking {
        File("config").mkdirs()
        // Written before http starts the app, with a main and a _sub go2rtc stream for SLUG.
        File("config/config.yml").writeText("cameras:\n  $SLUG:\n    detect: {fps: 5}\ngo2rtc:\n  streams:\n" +
            "    $SLUG: [rtsp://admin:pw@127.0.0.1:554/main]\n    ${SLUG}_sub: [rtsp://admin:pw@127.0.0.1:554/sub]\n")
        FrigateStub.start()
        http
        transaction {
            // Inserted after the start, because the start wipes data/ and its database.
            Cameras.insert { it[slug] = SLUG; it[displayName] = "Cloud cam"; it[channelId] = CH; it[subRtspUrl] = "rtsp://127.0.0.1:554/sub" }
        }

        // Waits up to 5 s (50 steps of 100 ms) for the reconnect hook that the config route below
        // sets off.
        repeat(50) { if (CloudReconnectContext.reconnect == null) delay(100) } // set as the startup begins
        val empty = http.get("/api/cloud/config").json().jsonObject
        assertFalse("password" in empty)
        assertEquals("", empty.s("serial"))
        fun body(serial: String) = """{"domain":"http://127.0.0.1","port":${signaling.port},"username":"dev",
            "password":"s3cret","serial":"$serial","enabled":true}"""
        // A serial the route rejects gives 400, and the next read shows nothing was stored.
        assertEquals(HttpStatusCode.BadRequest, http.post("/api/cloud/config") { json(body("VMSAV12345")) }.status)
        assertEquals("", http.get("/api/cloud/config").json().jsonObject.s("serial"))
        assertEquals(HttpStatusCode.OK, http.post("/api/cloud/config") { json(body(SERIAL)) }.status)
        val stored = transaction { CloudConfig.selectAll().single()[CloudConfig.passwordEncrypted] }
        // The stored value differs from the plain password and CryptoUtils.decrypt restores it.
        assertTrue(stored != "s3cret" && CryptoUtils.decrypt(stored) == "s3cret")
        val shown = http.get("/api/cloud/config").json().jsonObject
        assertEquals(SERIAL, shown.s("serial"))
        assertFalse("password" in shown)
        // Worked: prototype VMSAV000123 yields VMSAV000124.
        assertEquals("VMSAV000124",
            http.post("/api/cloud/serial/generate") { json("""{"prototype":"$SERIAL"}""") }.json().jsonObject.s("serial"))

        // The reconnect runs CloudService's startup: handshake, streams, dc-bridge, MQTT
        repeat(200) { if (SignalingManager.connectionState != CloudConnectionState.CONNECTED) delay(100) }
        // Reached within the 20 s (200 steps of 100 ms) allowed above.
        assertEquals(CloudConnectionState.CONNECTED, SignalingManager.connectionState)
        // Exactly one handshake, with the saved user and serial, so the rejected config started
        // none.
        assertEquals(listOf("dev" to SERIAL), signaling.handshakes.map { it.user to it.serial })
        // Streams are keyed "<channel>_main" and "<channel>_sub" and point at go2rtc's RTSP
        // restream of the slug on port 8554, not at the camera's own URL.
        assertEquals(listOf("rtsp://127.0.0.1:8554/$SLUG"), FrigateStub.streams["${CH}_main"])
        assertEquals(listOf("rtsp://127.0.0.1:8554/${SLUG}_sub"), FrigateStub.streams["${CH}_sub"])

        // Connected only now, so messages published earlier are not in the inbox.
        peer.connect()
        for (topic in listOf(hs.pubTopic, "p2p/i9-session/up"))
            peer.subscribe(topic) { t, m -> inbox.add(t to Json.parseToJsonElement(String(m.payload)).jsonObject) }
        // One poll marks the stream online before the notification is sent, so the channel reports
        // online.
        StreamOnlineTracker.pollOnce()
        SignalingManager.triggerChannelStateNotification()
        // The channel states arrive as a signal.message with the envelope nested under data.data.
        val state = await(hs.pubTopic) { it.s("context") == "signal.message" }.o("data", "data", "envelope", "body")
        assertEquals("notify_channels_state", state.s("func"))
        val channels = state.o("data", "data")["channels"]!!.jsonArray.map { it.jsonObject.s("channelID") to it.jsonObject.s("status") }
        // Only channel CH exists at this point, and it reports online.
        assertEquals(listOf(CH to "online"), channels)
    }

    @Test
    @Order(2)
    fun `device, camera and playback commands answer on the pub topic`() {
        val info = command("device", """{"func":"get_information"}""")
        assertEquals("get_information_response", info.s("func"))
        assertEquals(SERIAL, info.o("data", "data").s("serial_number"))
        // A trailing Z marks the time as UTC.
        assertTrue(command("device_service", """{"func":"get_time"}""").o("data", "data").s("datetime").endsWith("Z"))
        assertEquals("nvr-aiview", command("device", """{"func":"get_ethernet"}""").o("data", "data", "ipv4").s("hostname"))

        // single() holds only while CH is the one camera; test 4 adds more rows later.
        val channel = command("channel_service", """{"func":"get_channels"}""").o("data", "data")["channels"]!!.jsonArray.single().jsonObject
        assertEquals(CH, channel.s("channelID"))
        // Worked: channel 91 is zero-padded to 091, then 01 for main and 02 for sub.
        assertEquals(listOf("MediaProfile09101", "MediaProfile09102"),
            channel.o("mediaProfile")["listTokenMP"]!!.jsonArray.map { it.jsonObject.s("token") })
        val snap = command("media_service", """{"func":"get_snapshot","params":{"token":"MediaProfile09101"}}""").o("data", "data")
        // The decoded image starts with the JPEG start-of-image marker.
        assertTrue(Base64.getDecoder().decode(snap.s("image")).take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))

        FrigateStub.record(SLUG, REC, 10)
        // The search window runs from 60 s before to 600 s after REC, in milliseconds.
        val found = command("playback_service", """{"func":"post_search_findrecordings","data":{"channel_id":"$CH",
            "timeRange":{"startTime":${(REC - 60) * 1000},"endTime":${(REC + 600) * 1000}}}}""").o("data", "data")
        // A token is "channel:start:end" in seconds; this one recording ends at REC + 15.
        assertEquals(listOf("$CH:$REC:${REC + 15}"), found["recordingFiles"]!!.jsonArray.map { it.jsonObject.s("token") })
        val calendar = command("channel_service", """{"func":"get_search_calendar","data":{"channel_id":"$CH","offset":0}}""")
        assertEquals(listOf("2025-03-04"), calendar.o("data", "data")["calendar"]!!.jsonArray.map { it.jsonPrimitive.content })

        val unknown = command("foo_service", """{"func":"get_information"}""")
        // An unknown component still answers, with error code E0009 and a textual "false" status.
        assertEquals("E0009", unknown.s("error_code"))
        assertEquals("false", unknown.s("status"))
    }

    @Test
    @Order(3)
    fun `live offers get go2rtc's answer, playback and data offers the dc-bridge's, then select and control`() = runBlocking {
        // Tells the device to talk over MQTT, receiving on the session's down topic and sending on
        // its up topic, which offer() uses.
        publish(hs.subTopic, """{"context":"signal.connect.channel","type":"new.response","data_encode_type":"none","data":{"channel_id":"$CH",
            "transports":{"transport_infos":[{"type":"mqtt","data":{"functions":[{"function":"received","path":"p2p/i9-session/down"},
            {"function":"send","path":"p2p/i9-session/up"}]}}]}}}""")
        await("p2p/i9-session/up") { it.s("type") == "peer.event.ready" }
        // Waits up to 5 s for the dc-bridge's port 8766 to accept a connection, opening and
        // closing a socket on each try.
        repeat(50) { if (runCatching { Socket("127.0.0.1", 8766).close() }.isFailure) delay(100) } // the spawned dc-bridge

        val live = offer("LIVE", "MediaProfile09101", "o-live").first.s("sdp")
        // The live answer keeps payload 102 and offers a host candidate on go2rtc's port 8555.
        assertTrue("a=rtpmap:102 H264/90000" in live && "127.0.0.1 8555 typ host" in live) // go2rtc's WebRTC port

        val token = "$CH:$REC:${REC + 15}"
        val (playback, envelope) = offer("PLAYBACK", token, "o-play")
        // The playback answer sends media and offers the dc-bridge's host candidate on port 50000.
        assertTrue("a=sendonly" in playback.s("sdp") && "127.0.0.1 50000 typ host" in playback.s("sdp")) // the dc-bridge's
        // The answer echoes the requested token in extend.src.
        assertEquals(token, envelope.o("extend").s("src"))
        // A range two hours before REC holds no recording, so the answer carries error code E0013
        // instead of an SDP.
        val missing = offer("PLAYBACK", "$CH:${REC - 7200}:${REC - 7000}", "o-none").first
        assertEquals("E0013", missing.s("error_code"))

        val select = command("playback_service", """{"func":"post_select_record","data":{"token":"$token","seek":2}}""").o("data", "data")
        // Worked: seek 2 moves the VOD start from REC to REC + 2 and keeps the token's end REC +
        // 15.
        assertEquals("http://127.0.0.1:5000/vod/$SLUG/start/${REC + 2}/end/${REC + 15}/index.m3u8", select.s("vodUrl"))
        assertNull(select["url"])
        fun control(body: String) = command("playback_service", """{"func":"post_control_record","data":{"channel_id":"$CH",$body}}""").o("data", "data")
        assertEquals("paused", control(""""action":"pause"""").s("status"))
        assertEquals("playing", control(""""action":"play"""").s("status"))
        assertEquals("seeking", control(""""action":"seek","seek":1""").s("status"))
        // The scale comes back as a decimal, so 2 reads "2.0".
        assertEquals("2.0", control(""""action":"scale","scale":2""").s("scale"))

        // A data offer needs no source, so src is empty.
        val data = offer("DATA", "", "o-data").first.s("sdp")
        assertTrue("m=application 9 UDP/DTLS/SCTP webrtc-datachannel" in data)

        // The HTTP form carries the envelope at the top level; test 5 also sends it under data.
        val reply = http.post("/internal/dc/command") {
            setBody("""{"envelope":{"header":{"component":"device","message_id":"dc-1"},"body":{"func":"get_information"}}}""")
        }.json().jsonObject
        // The reply echoes the header's message_id, so the caller can match it.
        assertEquals("dc-1", reply.o("envelope", "header").s("message_id"))
        assertEquals(SERIAL, reply.o("envelope", "body", "data", "data").s("serial_number"))
    }

    @Test
    @Order(4)
    fun `token rules - MediaProfile tokens, their table fallback, recording tokens`() {
        // Tokens that are not in MediaProfile form are looked up in this row's mainToken and
        // subToken.
        transaction { Cameras.insert { it[slug] = "i9tok"; it[displayName] = "Tok"; it[channelId] = "92"; it[mainToken] = "tok-a"; it[subToken] = "tok-b" } }
        // Worked: channel 7 gives MediaProfile00701 and channel 123 gives MediaProfile12302.
        assertEquals("MediaProfile00701", CameraCommandHandler.buildMainToken("7"))
        assertEquals("MediaProfile12302", CameraCommandHandler.buildSubToken("123"))
        assertEquals("7_main", SignalingManager.resolveStreamId("MediaProfile00701"))
        // A trailing 03 also resolves to sub, not only 02.
        assertEquals("123_sub", SignalingManager.resolveStreamId("MediaProfile12303"))
        // Leading zeros are dropped, so 000 resolves to channel 0.
        assertEquals("0_main", SignalingManager.resolveStreamId("MediaProfile00001"))
        assertEquals("92_main", SignalingManager.resolveStreamId("tok-a"))
        assertEquals("92_sub", SignalingManager.resolveStreamId("tok-b"))
        // One digit short of the MediaProfile form and not in the table, so no stream id.
        assertNull(SignalingManager.resolveStreamId("MediaProfile9101"))

        // buildToken and parseToken round-trip channel 4, start 10 and end 25.
        assertEquals(PlaybackService.RecordingToken("4", 10, 25), PlaybackService.parseToken(PlaybackService.buildToken("4", 10, 25)))
        // A token needs all three fields, and a non-numeric field also gives null.
        assertNull(PlaybackService.parseToken("4:10"))
        assertNull(PlaybackService.parseToken("4:ten:25"))
    }

    @Test
    @Order(5)
    fun `dispatcher routing - record and snapshot commands by name, body forms, unknown functions`() = runBlocking {
        // Sends the envelope under data, the other body form the dispatcher takes.
        suspend fun dc(component: String, body: String): JsonObject = http.post("/internal/dc/command") {
            setBody("""{"data":{"envelope":{"header":{"component":"$component"},"body":$body}}}""")
        }.json().jsonObject.o("envelope", "body")
        // Record selection goes to playback and snapshots to the camera handler, whatever the component
        assertEquals("E0007", dc("device", """{"func":"post_select_record","data":{}}""").s("error_code"))
        assertEquals("E0007", dc("playback_service", """{"func":"get_snapshot","params":{}}""").s("error_code"))
        // Components map to handlers; the func may also be the body's key
        assertEquals("true", dc("device", """{"get_time":{}}""").s("status"))
        // Worked: channel 91 gives the job token RecordingJob_9101.
        assertTrue(dc("ps_service", """{"func":"get_recording_recordingjob"}""").o("data", "data")["jobItems"]!!.jsonArray
            .any { it.jsonObject.s("jobToken") == "RecordingJob_${CH}01" })
        assertEquals("E0008", dc("channel_service", """{"func":"get_nothing"}""").s("error_code"))
        // A body with no envelope gets an empty JSON object back.
        assertEquals("{}", http.post("/internal/dc/command") { setBody("""{"data":{}}""") }.bodyAsText())
    }

    @Test
    @Order(6)
    fun `playback - a gap-free session past 1000 segments keeps its end, a restarted stream outlives the earlier pipe`() = runBlocking {
        transaction { Cameras.insert { it[slug] = "i9long"; it[displayName] = "Long"; it[channelId] = "93" } }
        val start = 1741219200L // 2025-03-06T00:00:00Z, 1001 segments of 10 s
        // Writes 1001 empty 10 s segments back to back, under date and hour folders and named by
        // minute and second.
        repeat(1001) { i ->
            val t = LocalDateTime.ofEpochSecond(start + 10L * i, 0, ZoneOffset.UTC)
            File(FrigateStub.media, "recordings/${t.toLocalDate()}/%02d/i9long/%02d.%02d.mp4".format(t.hour, t.minute, t.second))
                .apply { parentFile.mkdirs(); createNewFile() }
        }
        // The 1001 contiguous segments come back as one token ending at start + 10015, 15 s past
        // the last segment's start at start + 10000.
        assertEquals(listOf("93:$start:${start + 10_015}"), PlaybackService.findRecordings("93", start, start + 20_000).map { it.s("token") })

        // a viewer slow to take the first chunk keeps the earlier pipe copying while the stream starts anew
        val (writing, taken) = CountDownLatch(1) to CountDownLatch(1)
        // Its first write signals writing and then blocks until taken is released, holding the
        // first pipe mid-copy.
        val viewer = object : OutputStream() {
            // Single-byte writes go through the blocking array write too.
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) { writing.countDown(); taken.await() }
        }
        val rec = FrigateStub.record(SLUG, REC, 10).path
        PlaybackStreamer.start("i9pb", rec)
        // Run on the IO dispatcher because pipeTo blocks inside the viewer's write.
        val pipe = launch(Dispatchers.IO) { PlaybackStreamer.pipeTo("i9pb", viewer) }
        // Waits up to 10 s for the first chunk to reach the viewer; a timeout is not checked here.
        writing.await(10, TimeUnit.SECONDS)
        // Restarts the same key while the earlier pipe is still blocked in its copy.
        PlaybackStreamer.start("i9pb", rec)
        // Lets the earlier pipe finish its copy and return.
        taken.countDown()
        pipe.join()
        // The earlier pipe's end leaves the restarted stream running.
        assertTrue(PlaybackStreamer.isRunning("i9pb"))
        PlaybackStreamer.stop("i9pb")
    }

    @Test
    @Order(7)
    fun `credentials - new TURN credentials for the same URLs reach go2rtc's config, an add channel command's password stays out of the log`() = runBlocking {
        val config = File("config/config.yml")
        // One TURN server whose URL stays the same below while its credential changes.
        config.writeText("go2rtc:\n  webrtc:\n    ice_servers:\n    - urls: [turn:127.0.0.1:3478]\n      username: u1\n      credential: old\n")
        // applyIceServersToGo2Rtc is private, so it is called by reflection on the CloudService
        // object.
        CloudService::class.java.getDeclaredMethod("applyIceServersToGo2Rtc", List::class.java).apply { isAccessible = true }
            .invoke(CloudService, listOf(IceServer(listOf("turn:127.0.0.1:3478"), "u1", "new")))
        // A credential change alone is enough for the file to be rewritten.
        assertTrue("credential: new" in config.readText())

        // Attached before the command so the CHANNEL_ADD_PAYLOAD message is captured.
        val log = ListAppender<ILoggingEvent>().apply { start() }
        (LoggerFactory.getLogger("SystemLog") as Logger).addAppender(log)
        http.post("/internal/dc/command") {
            setBody("""{"data":{"envelope":{"header":{"component":"channel_service"},"body":{"func":"post_channels",
                "data":{"channel_id":"94","host":"127.0.0.1","port":1,"username":"admin","password":"cam-pw-94"}}}}}""")
        }
        assertTrue(log.list.any { "CHANNEL_ADD_PAYLOAD" in it.formattedMessage })
        // The camera password appears in no captured message.
        assertTrue(log.list.none { "cam-pw-94" in it.formattedMessage })
    }
}
