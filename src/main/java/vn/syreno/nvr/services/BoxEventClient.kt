package vn.syreno.nvr.services

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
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
import kotlinx.serialization.json.longOrNull
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.plugins.mqttEventFlow
import vn.syreno.nvr.utils.AppLogger

object BoxEventClient {
    /**
     * SupervisorJob keeps one failed loop from cancelling the scope, so start() can launch again
     * later.
     */
    private val scope      = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job?  = null

    private val httpClient = HttpClient(CIO) {
        install(WebSockets)
    }

    /**
     * A blank ip returns before the cancel below, so any loop already running keeps its old
     * target.
     */
    fun start(ip: String, port: Int) {
        if (ip.isBlank()) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "START_SKIP",
                "box_ip is blank — not connecting")
            return
        }
        // Cancel the previous loop first so only one connection loop runs at a time.
        job?.cancel()
        job = scope.launch(block = BoxEventClientReconnectLoop(ip, port))
        AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "CLIENT_STARTED",
            "target=ws://$ip:$port/ws/events")
    }

    fun stop() {
        // Calling stop() twice is harmless; only the first call logs CLIENT_STOPPED.
        if (job == null) return
        job?.cancel(); job = null
        AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "CLIENT_STOPPED", "")
    }

    internal suspend fun connect(ip: String, port: Int) {
        httpClient.webSocket(host = ip, port = port, path = "/ws/events",
            block = BoxEventClientSessionHandler(ip, port))
    }

    /**
     * Process one text frame from the Box ws/events endpoint.
     *
     * Top-level fields read:
     *   id        → event id (required)
     *   type      → event type (required; "error" frames carry a "message")
     *   timestamp → epoch ms (optional; receive time is used when absent)
     *   payload   → JSON string whose object has: cam_id, objects (array)
     *   objects[].name → object name used in the label
     */
    internal suspend fun handleBoxEvent(rawJson: String) {
        // Log snippets are capped at 120 characters so large frames don't flood the log.
        val json = try { Json.parseToJsonElement(rawJson).jsonObject } catch (e: Throwable) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "PARSE_ERROR",
                "not valid JSON: ${rawJson.take(120)}")
            return
        }

        // Drop Box-side error responses before any processing.
        val boxType = json["type"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        // Error frames are checked before the id, so an error frame with no id still logs as
        // BOX_ERROR, not MISSING_ID.
        if (boxType == "error") {
            val msg = json["message"]?.jsonPrimitive?.content ?: rawJson.take(120)
            AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "BOX_ERROR", msg)
            return
        }

        // Required fields — log + drop if absent.
        val boxId = json["id"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        if (boxId == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "MISSING_ID",
                "drop: ${rawJson.take(120)}")
            return
        }
        if (boxType == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "MISSING_TYPE", "drop id=$boxId")
            return
        }

        // Numeric "timestamp" (epoch ms) if present, otherwise receive wall-clock.
        val timestamp = json["timestamp"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis()

        // Box sends "payload" as a JSON-encoded string, not a nested object.
        val payloadStr = json["payload"]?.jsonPrimitive?.content ?: "{}"
        // A missing payload becomes "{}", and an unparsable one becomes an empty object, so both
        // end as MISSING_CAM_ID drops below.
        val payload = try {
            Json.parseToJsonElement(payloadStr).jsonObject
        } catch (e: Throwable) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "PAYLOAD_PARSE_ERROR",
                "id=$boxId payload=${payloadStr.take(120)}")
            JsonObject(emptyMap())
        }

        val camId   = payload["cam_id"]?.jsonPrimitive?.content ?: ""
        val objects = payload["objects"]?.jsonArray

        if (camId.isBlank()) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "MISSING_CAM_ID",
                "drop id=$boxId type=$boxType")
            return
        }

        // Map cam_id → NVR slug.
        val cameraSlug = resolveCameraSlug(camId)
        // A DB error during lookup also returns null, so it is logged here as CAM_NOT_FOUND as
        // well.
        if (cameraSlug == null) {
            // Cameras table has no row for this cam_id.
            AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "CAM_NOT_FOUND",
                "drop id=$boxId cam_id=$camId (not in NVR)")
            return
        }

        // For example, type "intrusion" with a first object named "Person" gives "intrusion:
        // Person".
        val label      = buildLabel(boxType, objects)
        // Extract the specific object name (e.g. "Car", "Person", "Animal") from the first
        // entry in the objects array.
        val objectType = objects?.firstOrNull()?.jsonObject?.get("name")
            ?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        // The prefix keeps Box ids in their own namespace within AIEvents ids. A redelivered Box
        // id hits the same row and is not emitted again.
        val eventId    = "box-$boxId"

        AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "EVENT_RECEIVED",
            "id=$eventId cam_id=$camId→slug=$cameraSlug type=$boxType objects=${objects?.size ?: 0} label=$label ts=$timestamp")

        // Persist to AIEvents.
        val isNew = persistBoxEvent(eventId, cameraSlug, label, boxType, objectType, timestamp)

        // Only emit the event if it was newly persisted.
        if (!isNew) return

        // The Box gives no score or bounding box, so a fixed score of 1.0 and an all-zero box are
        // sent.
        val detEvent = buildJsonObject {
            put("type",      "detection")
            put("camera",    cameraSlug)
            put("id",        eventId)
            put("label",     label)
            put("score",     1.0)
            put("box",       kotlinx.serialization.json.JsonArray(List(4) { kotlinx.serialization.json.JsonPrimitive(0.0) }))
            // This is the emit time in ms, not the Box timestamp stored in the row.
            put("timestamp", System.currentTimeMillis())
            put("source",    "box")
        }.toString()
        mqttEventFlow.emit(detEvent)

        AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "EVENT_EMITTED",
            "id=$eventId camera=$cameraSlug label=$label")
    }

    /**
     * Any failure is logged and treated as "no matching camera".
     */
    private fun resolveCameraSlug(camId: String): String? = try {
        transaction {
            Cameras.selectAll()
                .where { Cameras.channelId eq camId }
                .firstOrNull()?.get(Cameras.slug)
        }
    } catch (e: Throwable) {
        AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "RESOLVE_CAM_ERROR",
            "cam_id=$camId err=${e.message}")
        null
    }

    /**
     * Only the first object is used; later entries never appear in the label.
     */
    private fun buildLabel(type: String, objects: kotlinx.serialization.json.JsonArray?): String {
        val firstObjName = objects?.firstOrNull()?.jsonObject?.get("name")
            ?.jsonPrimitive?.content
            ?.takeIf { it.isNotBlank() }
        return if (firstObjName != null) "$type: $firstObjName" else type
    }

    /** Returns true if the event was inserted as a new row; false if it was a duplicate or a DB error. */
    private fun persistBoxEvent(
        id: String,
        cameraSlug: String,
        label: String,
        aiType: String,
        objectName: String?,
        timestampMs: Long
    ): Boolean {
        // Any exception, not just a duplicate id, returns false, which suppresses the emit in
        // handleBoxEvent.
        return try {
            transaction {
                AIEvents.insert {
                    it[AIEvents.id]           = id
                    it[AIEvents.cameraSlug]   = cameraSlug
                    it[AIEvents.label]        = label
                    it[AIEvents.aiType]       = aiType.takeIf { t -> t.isNotBlank() }
                    it[AIEvents.objectType]   = objectName
                    it[AIEvents.score]        = null
                    // The column takes epoch seconds, and the remainder is dropped, e.g. 12345678
                    // ms becomes 12345. Start and end are equal because a Box event has no
                    // duration.
                    it[AIEvents.startTime]    = timestampMs / 1000
                    it[AIEvents.endTime]      = timestampMs / 1000
                    it[AIEvents.snapshotPath] = null
                    it[AIEvents.eventSource]  = "box"
                }
            }
            AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "EVENT_PERSISTED",
                "id=$id camera=$cameraSlug")
            true
        } catch (e: Throwable) {
            // Duplicate id or other DB error — logged at INFO and skipped.
            AppLogger.info(AppLogger.Module.SYSTEM, "BOX_WS", "PERSIST_SKIP",
                "id=$id (${e.message?.take(60)})")
            false
        }
    }
}
