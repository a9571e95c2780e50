package vn.syreno.nvr.services

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

/**
 * Listener of the first MQTT connect: automatic reconnect covers only a lost connection,
 * so a failed first connect starts the client's reconnect cycle itself.
 */
class MqttServiceConnectListener internal constructor() : IMqttActionListener {
    override fun onSuccess(asyncActionToken: IMqttToken?) {
        // Subscription happens in connectComplete
    }

    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
        MqttService.logger.warn("MQTT connect failed: ${exception?.message}, retrying")
        // With a null client, no retry happens.
        MqttService.client?.reconnect()
    }
}
