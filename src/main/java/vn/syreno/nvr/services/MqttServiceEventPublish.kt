package vn.syreno.nvr.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import vn.syreno.nvr.plugins.mqttEventFlow

/**
 * Publishes the given event to the shared MQTT event flow.
 */
internal class MqttServiceEventPublish(
    private val bbEvent: JsonObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sent as JSON text on the same flow as end events.
        mqttEventFlow.emit(bbEvent.toString())
    }
}
