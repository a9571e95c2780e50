/*
 * Handles MQTT connection and message callbacks: it subscribes to the events topic whenever a
 * connection completes and sends each arriving payload to the shared handlers on MqttService. The
 * payload is parsed as a JSON object. The topic then picks which MqttService parser turns it into
 * an event for handleEventSource. Exceptions are caught and logged, so one bad message does not
 * stop later deliveries.
 */
package vn.syreno.nvr.services

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * MQTT callback that subscribes to Frigate events on connect and dispatches incoming messages.
 */
class MqttServiceCallback internal constructor() : MqttCallbackExtended {
    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        MqttService.logger.info("MQTT Connected to $serverURI")
        // This also runs after reconnects, so the subscription is set up again each time; when
        // client is null nothing is subscribed.
        MqttService.client?.subscribe("frigate/events", 0)
    }

    override fun connectionLost(cause: Throwable?) {
        MqttService.logger.warn("MQTT Connection lost: ${cause?.message}")
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        if (message == null) return
        try {
            // parse
            val payloadString = String(message.payload)
            // jsonObject throws if the payload is valid JSON but not an object, such as an array,
            // and that lands in the catch below.
            val json = Json.parseToJsonElement(payloadString).jsonObject
            
            if (topic == "frigate/events") {
                MqttService.handleEventSource(MqttService.parseFrigateEvent(json))
            } else if (topic?.startsWith("onvif/metadata/") == true) {
                MqttService.handleEventSource(MqttService.parseOnvifProfileMEvent(topic, json))
            }
        } catch (e: Exception) {
            // Messages on any other topic fall through both branches and are ignored without
            // logging.
            MqttService.logger.error("Error parsing MQTT message: ${e.message}")
        }
    }
    
    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        // Not used for subscriptions
    }
}
