/*
 * Connects to an MQTT broker, turns detection event JSON into NormalizedEvent values, keeps the
 * currently open detections for each camera in memory and announces changes through coroutines.
 * start() must run before publish can send anything, because the client stays null until then.
 * parseFrigateEvent produces the events that handleEventSource consumes. A "new" or "update" event
 * stores and announces a detection, while an "end" event removes it, announces the end and queues
 * a database insert. getActiveDetectionsCurrentStateJson reports whatever that map holds at the
 * moment of the call.
 */
package vn.syreno.nvr.services

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.slf4j.LoggerFactory

object MqttService {
    internal val logger = LoggerFactory.getLogger(MqttService::class.java)
    internal var client: MqttAsyncClient? = null

    // Active detections mapped by camera: Map<CameraId, Map<DetectionId, JsonObject>>
    private val activeDetections = mutableMapOf<String, MutableMap<String, JsonObject>>()

    fun start() {
        val brokerUrl = System.getenv("MQTT_URL") ?: "tcp://localhost:1883"
        // Keeps the first 8 characters of a random UUID, giving ids like
        // "nvr-wrapper-kt-1a2b3c4d". Two running instances therefore do not share a client id,
        // which the broker would treat as one session.
        val clientId = "nvr-wrapper-kt-${UUID.randomUUID().toString().substring(0, 8)}"
        try {
            val persistence = MemoryPersistence()
            client = MqttAsyncClient(brokerUrl, clientId, persistence)

            val options = MqttConnectOptions().apply {
                isAutomaticReconnect = true
                // With a clean session and only in-memory persistence, nothing from an earlier
                // connection is resumed after a restart.
                isCleanSession = true
                connectionTimeout = 10
            }

            // Add credentials if defined
            val mqttUser = System.getenv("MQTT_USER")
            // Credentials are sent only when a user is set. A missing MQTT_PASSWORD becomes an
            // empty password.
            if (!mqttUser.isNullOrBlank()) {
                options.userName = mqttUser
                options.password = (System.getenv("MQTT_PASSWORD") ?: "").toCharArray()
            }

            // The callback is attached before connect so it is already in place once the
            // connection comes up.
            client?.setCallback(MqttServiceCallback())
            client?.connect(options, null, MqttServiceConnectListener())
        } catch (e: Exception) {
            logger.error("Failed to start MQTT service: ${e.message}")
        }
    }

    data class NormalizedEvent(
        val type: String, // "new", "update", "end"
        val id: String,
        val camera: String,
        val label: String,
        val score: Double,
        val box: List<Double>,
        val startTimeMs: Long,
        val endTimeMs: Long?,
        val hasSnapshot: Boolean,
        val originalJson: JsonObject
    )

    /**
     * Returns null when type, after, id or camera is missing. Every other field falls back to a
     * default instead of rejecting the event.
     */
    internal fun parseFrigateEvent(eventJson: JsonObject): NormalizedEvent? {
        val type = eventJson["type"]?.jsonPrimitive?.content ?: return null
        val after = eventJson["after"]?.jsonObject ?: return null
        val id = after["id"]?.jsonPrimitive?.content ?: return null
        val camera = after["camera"]?.jsonPrimitive?.content ?: return null
        val label = after["label"]?.jsonPrimitive?.content ?: "unknown"
        val score = after["score"]?.jsonPrimitive?.doubleOrNull ?: 0.0

        /**
         * Non-numeric box entries become 0.0. A missing box becomes four zeros.
         */
        val box = after["box"]?.jsonArray?.map { it.jsonPrimitive.doubleOrNull ?: 0.0 } ?: listOf(0.0, 0.0, 0.0, 0.0)

        /**
         * Times arrive in seconds and are converted to milliseconds, so 12.345 becomes 12345.
         */
        val startTimeMs = ((after["start_time"]?.jsonPrimitive?.doubleOrNull ?: 0.0) * 1000).toLong()
        /**
         * Unlike start_time, a missing end_time stays null rather than becoming 0.
         */
        val endTimeMs = after["end_time"]?.jsonPrimitive?.doubleOrNull?.let { (it * 1000).toLong() }
        val hasSnapshot = after["has_snapshot"]?.jsonPrimitive?.booleanOrNull ?: false

        return NormalizedEvent(
            type = type,
            id = id,
            camera = camera,
            label = label,
            score = score,
            box = box,
            startTimeMs = startTimeMs,
            endTimeMs = endTimeMs,
            hasSnapshot = hasSnapshot,
            originalJson = after
        )
    }

    internal fun parseOnvifProfileMEvent(topic: String, eventJson: JsonObject): NormalizedEvent? {
        return null
    }

    internal fun handleEventSource(event: NormalizedEvent?) {
        if (event == null) return
        
        // Any other type is ignored and leaves the stored state unchanged.
        when (event.type) {
            "new", "update" -> {
                val bbEvent = buildJsonObject {
                    put("type", "detection")
                    put("camera", event.camera)
                    put("id", event.id)
                    put("label", event.label)
                    put("score", event.score)
                    put("box", JsonArray(event.box.map { JsonPrimitive(it) }))
                }

                // Entries are keyed by camera and then by id, so an update overwrites the earlier
                // entry for the same detection.
                val camMap = activeDetections.getOrPut(event.camera) { mutableMapOf() }
                camMap[event.id] = bbEvent

                // Unconfined runs the publish block on the calling thread until its first
                // suspension.
                CoroutineScope(Dispatchers.Unconfined).launch(block = MqttServiceEventPublish(bbEvent))
            }
            "end" -> {
                // A camera's map is kept even after its last detection is removed, so empty maps
                // may remain.
                activeDetections[event.camera]?.remove(event.id)

                val endEvent = buildJsonObject {
                    put("type", "event_end")
                    put("camera", event.camera)
                    put("id", event.id)
                }

                CoroutineScope(Dispatchers.Unconfined).launch(block = MqttServiceEndEventPublish(endEvent))
                persistEventToDb(event)
            }
        }
    }

    private fun persistEventToDb(event: NormalizedEvent) {
        // In box-only mode the ended event is announced but not stored.
        if (AppSettingsService.isBoxOnly()) return
        // The insert runs on the IO dispatcher so the caller does not wait on the database.
        CoroutineScope(Dispatchers.IO).launch(block = MqttServiceEventInsert(event))
    }

    fun getActiveDetectionsCurrentStateJson(): String {
        // Flattens every camera's detections into one array. With nothing active, this yields
        // "[]".
        val flat = activeDetections.values.flatMap { it.values }
        return JsonArray(flat).toString()
    }

    fun publish(topic: String, payload: String, retained: Boolean = false) {
        try {
            // The comparison to true also covers a null client, before start or after a failed
            // start.
            if (client?.isConnected == true) {
                val message = MqttMessage(payload.toByteArray())
                // QoS 0 sends each message at most once, with no acknowledgement or redelivery.
                message.qos = 0
                message.isRetained = retained
                client?.publish(topic, message)
            } else {
                logger.warn("MQTT client not connected, cannot publish to $topic")
            }
        } catch (e: Exception) {
            logger.error("Failed to publish MQTT message to $topic: ${e.message}")
        }
    }
}
