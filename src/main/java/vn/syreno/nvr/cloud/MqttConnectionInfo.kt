/*
 * Bundles a peer ID with MQTT server URI, client ID, login and two topics.
 */
package vn.syreno.nvr.cloud

data class MqttConnectionInfo(val peerId: String, val serverUri: String, val clientId: String, val mqttUsername: String, val mqttPassword: String, val subTopic: String, val pubTopic: String)
