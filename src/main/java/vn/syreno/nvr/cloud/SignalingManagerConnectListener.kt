/*
 * Logs a failed MQTT connect attempt and passes its message to SignalingManager. A null exception
 * or message falls back to "Unknown error". Success is left to the client callback.
 */
package vn.syreno.nvr.cloud

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import vn.syreno.nvr.utils.AppLogger

class SignalingManagerConnectListener internal constructor() : IMqttActionListener {
    override fun onSuccess(asyncActionToken: IMqttToken?) {
        // Actual connection completion handled in connectComplete
    }

    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
        val message = exception?.message ?: "Unknown error"
        AppLogger.error(AppLogger.Module.SYSTEM, "CLOUD", "MQTT_CONNECT_ERROR", message)
        // Stores as the manager's error the same text that was just logged.
        SignalingManager.setError(message)
    }
}
