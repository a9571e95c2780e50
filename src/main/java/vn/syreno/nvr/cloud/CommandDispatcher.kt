/*
 * Receives cloud commands from two channels: signal.manager messages and raw data-channel strings.
 * For each, it finds the envelope, reads the component from its header and the function name and
 * arguments from its body, and routes them to the camera, device or playback handler. Both paths
 * share extractFuncAndData, routeCommand and buildResponsePayload. The signal path publishes a
 * send-action.response on SignalingManager's main topic, addressed back to the source peer, while
 * the data-channel path passes a serialized envelope to the caller's reply callback. Malformed
 * input is logged and dropped on the signal path, and answered with "{}" on the data channel.
 */
package vn.syreno.nvr.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import vn.syreno.nvr.cloud.handlers.CameraCommandHandler
import vn.syreno.nvr.cloud.handlers.DeviceCommandHandler
import vn.syreno.nvr.cloud.handlers.PlaybackCommandHandler
import vn.syreno.nvr.routes.redact
import vn.syreno.nvr.utils.AppLogger

/**
 * Command Dispatcher — routes signal.manager commands to handlers.
 * Parses envelope, extracts func, routes to CameraCommandHandler / DeviceCommandHandler / PlaybackCommandHandler.
 */
object CommandDispatcher {

    // ═══════════════════════════════════════════════
    // Entry Point: signal.manager
    // ═══════════════════════════════════════════════

    /**
     * Dispatch from signal.manager.
     * Full envelope → header + body → func extraction → handler routing.
     */
    fun dispatch(signalData: JsonObject, data: JsonObject?) {
        // Looks for data.data.envelope first, then data.envelope. A key that is present but holds
        // a non-object makes jsonObject throw, and dispatch has no catch, so that exception
        // reaches the caller.
        val envelope = data?.get("data")?.jsonObject?.get("envelope")?.jsonObject
            ?: data?.get("envelope")?.jsonObject
        if (envelope == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DISPATCH_NO_ENVELOPE",
                "dataKeys=${data?.keys} — cannot find envelope")
            return
        }

        val header = envelope["header"]?.jsonObject
        val body = envelope["body"]?.jsonObject
        if (header == null || body == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DISPATCH_BAD_ENVELOPE",
                "header=${header != null} body=${body != null} envelopeKeys=${envelope.keys}")
            return
        }

        // Message and sender ids come from the outer signal message, not the envelope header, and
        // default to empty strings. sendResponse echoes them as message_id and target_id.
        val msgId = signalData["message_id"]?.jsonPrimitive?.content ?: ""
        val senderId = signalData["source_id"]?.jsonPrimitive?.content ?: ""
        val component = header["component"]?.jsonPrimitive?.content ?: ""
        // func is empty only when the body has neither a usable "func" field nor any key at all.
        val (func, bodyData) = extractFuncAndData(body)
        if (func.isEmpty()) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DISPATCH_NO_FUNC",
                "component=$component bodyKeys=${body.keys}")
            return
        }

        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "CMD_RECV",
            "component=$component func=$func msgId=$msgId")

        // routeCommand catches handler exceptions and returns an error object, so a response is
        // published for every command that got this far.
        val responseData = routeCommand(component, func, bodyData)
        sendResponse(component, func, responseData, msgId, senderId)
    }

    // ═══════════════════════════════════════════════
    // Entry Point: data channel
    // ═══════════════════════════════════════════════

    /**
     * Dispatch from a data channel message.
     * rawJson = full message, envelope at data.data.envelope, data.envelope or envelope.
     * Parse → extract envelope/header/body → routeCommand → reply with response JSON.
     */
    fun dispatchDataChannel(rawJson: String, reply: (String) -> Unit) {
        // Logs the redacted input, cut to 600 characters, before parsing, so input that fails to
        // parse is still recorded.
        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "DC_CMD_IN",
            redact(rawJson).take(600))
        try {
            // Invalid JSON or a non-object root throws here. The catch below turns that into a
            // "{}" reply.
            val json = Json.parseToJsonElement(rawJson).jsonObject
            // Unwrap: json.data.data.envelope
            val envelope = json["data"]?.jsonObject?.get("data")?.jsonObject?.get("envelope")?.jsonObject
                ?: json["data"]?.jsonObject?.get("envelope")?.jsonObject
                ?: json["envelope"]?.jsonObject
            if (envelope == null) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_NO_ENVELOPE",
                    "keys=${json.keys} data_keys=${json["data"]?.jsonObject?.keys}")
                // Every rejection path still calls reply, with an empty object, before returning.
                reply("{}"); return
            }
            val header = envelope["header"]?.jsonObject
                ?: run {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_NO_HEADER",
                        "envelopeKeys=${envelope.keys}")
                    reply("{}"); return
                }
            val body = envelope["body"]?.jsonObject
                ?: run {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_NO_BODY",
                        "envelopeKeys=${envelope.keys}")
                    reply("{}"); return
                }

            val component = header["component"]?.jsonPrimitive?.content ?: ""
            // Unlike the signal path, the message id here is read from the envelope header.
            // contentOrNull turns a JSON null into null, so the id is then left out of the
            // response header.
            val messageId = header["message_id"]?.jsonPrimitive?.contentOrNull
            val (func, bodyData) = extractFuncAndData(body)
            if (func.isEmpty()) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_NO_FUNC",
                    "component=$component bodyKeys=${body.keys}")
                reply("{}"); return
            }

            AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "DC_CMD_RECV",
                "component=$component func=$func")

            val result = routeCommand(component, func, bodyData)

            // Build response: {"envelope":{"header":{...},"body":{...}}}
            val responseBody = buildResponsePayload(component, func, result)
            val response = buildJsonObject {
                put("envelope", buildJsonObject {
                    put("header", buildJsonObject {
                        put("component", component)
                        if (messageId != null) put("message_id", messageId)
                    })
                    put("body", responseBody)
                })
            }
            AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "DC_CMD_OUT",
                response.toString().take(2000))
            // Only the log copy is truncated to 2000 characters; the reply carries the full
            // serialized response.
            reply(response.toString())
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "DC_DISPATCH_ERROR", e.message ?: "")
            reply("{}")
        }
    }

    // ═══════════════════════════════════════════════
    // Extract func + data from body
    // ═══════════════════════════════════════════════

    private fun extractFuncAndData(body: JsonObject): Pair<String, JsonObject> {
        // Format 1: body = { "func": "...", "data": { ... }, "params": { ... } }
        body["func"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { func ->
            val data = body["data"] as? JsonObject ?: buildJsonObject { }
            val params = body["params"] as? JsonObject ?: buildJsonObject { }
            return func to (buildJsonObject {
                for ((k, v) in data) put(k, v)
                for ((k, v) in params) put(k, v)
                put("_data", data)
                put("_params", params)
            })
        }

        // Format 2: body = { "<func>": { ... } }
        // The func is the KEY, payload is the VALUE
        val firstKey = body.keys.firstOrNull() ?: return "" to buildJsonObject { }
        // A non-object value under the function key gives an empty argument object rather than an
        // error.
        val data = body[firstKey] as? JsonObject ?: buildJsonObject { }
        return firstKey to data
    }

    // ═══════════════════════════════════════════════
    // Command Router
    // ═══════════════════════════════════════════════

    private fun routeCommand(component: String, func: String, data: JsonObject): JsonObject {
        return try {
            // The checks run top to bottom, so the func-based cases override the component. For
            // example, get_snapshot sent with component "device" still goes to
            // CameraCommandHandler. An unknown component yields E0009.
            when {
                // Record control/selection always goes to playback, whatever the component
                func == "post_control_record" || func == "post_select_record_timestamp" ||
                    func == "post_select_record" -> PlaybackCommandHandler.handle(func, data)
                func == "get_snapshot" -> CameraCommandHandler.handle(func, data)
                component == "device" -> DeviceCommandHandler.handle(func, data)
                component == "playback_service" -> PlaybackCommandHandler.handle(func, data)
                component == "device_service" -> DeviceCommandHandler.handle(func, data)
                component == "channel_service" -> CameraCommandHandler.handle(func, data)
                component == "media_service" -> CameraCommandHandler.handle(func, data)
                component == "ps_service" -> PlaybackCommandHandler.handle(func, data)
                else -> errorResponse("E0009", "Component not supported: $component")
            }
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "COMMAND_ERROR",
                "$component/$func: ${e.message}")
            // Any handler exception becomes an E0007 error, with the exception text as the
            // message.
            errorResponse("E0007", e.message ?: "Internal error")
        }
    }

    // ═══════════════════════════════════════════════
    // Response Sender
    // ═══════════════════════════════════════════════

    private fun sendResponse(component: String, func: String, result: JsonObject, msgId: String, senderId: String) {
        val topic = SignalingManager.mainPubTopic
        // Missing or non-boolean status counts as success. The value here only feeds the log line;
        // buildResponsePayload derives its own.
        val status = result["status"]?.jsonPrimitive?.booleanOrNull ?: true
        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "STEP4_SEND_RESP",
            "func=${func}_response status=$status topic=${topic.takeLast(30)} body=${buildResponsePayload(component, func, result)}")
        // Build send-action response envelope
        val msg = buildJsonObject {
            put("context", "signal.manager")
            put("type", "send-action.response")
            put("source_id", SignalingManager.myPeerId)
            // The original sender becomes the target, and the incoming message_id is reused, so
            // the requester can match the reply to its request.
            put("target_id", senderId)
            put("message_id", msgId)
            put("auth", buildJsonObject { put("type", "inherit") })
            put("version", "1.0.2.3")
            put("data_encode_type", "none")
            put("data", buildJsonObject {
                put("envelope", buildJsonObject {
                    put("header", buildJsonObject { put("component", component) })
                    put("body", buildResponsePayload(component, func, result))
                })
            })
        }
        SignalingManager.publish(topic, msg.toString())
    }

    // ═══════════════════════════════════════════════
    // Response Builders
    // ═══════════════════════════════════════════════

    /**
     * Build response payload envelope body.
     * Format: {"func": "{func}_response", "status": true, "error_code": "I200", "message": "...", "data": {inner}}
     * inner = {"status": true, "error_code": "I200", "message": "...", "data": {actual payload}}
     */
    fun buildResponsePayload(component: String, func: String, data: JsonObject): JsonObject {
        // Handlers mark results through successResponse (status true) or errorResponse (status
        // false). A result without a boolean status is reported as success.
        val status = data["status"]?.jsonPrimitive?.booleanOrNull ?: true
        // A failed result without an error_code gets E0007. A non-primitive error_code makes
        // jsonPrimitive throw.
        val errorCode = if (status) "I200" else (data["error_code"]?.jsonPrimitive?.content ?: "E0007")
        // The message ignores any handler-supplied text and depends only on func and status. For
        // example, errorResponse("E0009", ...) for func "get_info" gives "get_info_response",
        // E0009 and "get_info.error". replace strips every "_response" occurrence inside func.
        val message = if (status) "${func.replace("_response", "")}.success"
        else "${func.replace("_response", "")}.error"
        // Falls back to the same {"status":""} placeholder that successResponse and errorResponse
        // use when a handler result lacks data.
        val innerData = data["data"] ?: buildJsonObject { put("status", JsonPrimitive("")) }

        return buildJsonObject {
            put("func", "${func}_response")
            put("status", status)
            put("error_code", errorCode)
            put("message", message)
            // status, error_code and message are repeated at both the outer and the inner level,
            // so a client reading either level gets the same values.
            put("data", buildJsonObject {
                put("status", status)
                put("error_code", errorCode)
                put("message", message)
                put("data", innerData)
            })
        }
    }

    /**
     * With no argument, the data is the {"status":""} placeholder, giving the same shape as
     * errorResponse output.
     */
    fun successResponse(data: JsonElement = buildJsonObject { put("status", JsonPrimitive("")) }): JsonObject {
        return buildJsonObject {
            put("status", true)
            put("data", data)
        }
    }

    fun errorResponse(code: String, message: String): JsonObject {
        return buildJsonObject {
            put("status", false)
            put("error_code", code)
            put("message", message)
            put("data", buildJsonObject { put("status", JsonPrimitive("")) })
        }
    }
}
