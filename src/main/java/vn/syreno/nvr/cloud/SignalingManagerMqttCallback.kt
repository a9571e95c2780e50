/*
 * Handles MQTT client events for SignalingManager. A lost connection sets the state to CONNECTING
 * and stops the notifier. Incoming payloads are decoded as UTF-8 and handed to the manager on its
 * coroutine scope. A completed connect subscribes, marks the state CONNECTED, clears the last
 * error and starts the notifier, and after an automatic reconnect it schedules a new handshake.
 */
package vn.syreno.nvr.cloud

import kotlinx.coroutines.launch
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage
import vn.syreno.nvr.utils.AppLogger

class SignalingManagerMqttCallback internal constructor(
    private val client: MqttAsyncClient,
    private val mqttInfo: MqttConnectionInfo,
) : MqttCallbackExtended {

    override fun connectionLost(cause: Throwable?) {
        AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "MQTT_LOST", cause?.message ?: "")
        SignalingManager.connectionState = CloudConnectionState.CONNECTING
        SignalingManager.notifier?.stop()
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        if (topic == null || message == null) return
        // Launched rather than run inline, so this callback returns without waiting for
        // handleMqttMessage.
        SignalingManager.scope.launch {
            val payload = String(message.payload, Charsets.UTF_8)
            SignalingManager.handleMqttMessage(topic, payload)
        }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit

    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        AppLogger.info(
            AppLogger.Module.SYSTEM,
            "CLOUD",
            "MQTT_CONNECTED",
            "Connected to $serverURI reconnect=$reconnect",
        )
        // Runs on every connect, reconnects included, so the subscription to the topic at QoS 1 is
        // always in place.
        client.subscribe(mqttInfo.subTopic, 1)
        SignalingManager.connectionState = CloudConnectionState.CONNECTED
        SignalingManager.lastError = null
        SignalingManager.startNotifier(client)

        // Run the handshake again after an automatic reconnect.
        if (reconnect) {
            SignalingManager.scheduleReHandshake()
        }
    }
}
