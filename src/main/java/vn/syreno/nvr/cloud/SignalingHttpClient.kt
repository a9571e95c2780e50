/*
 * Fetches cloud connection details from a signaling server using HTTP Basic auth. One call posts a
 * connect request and pulls the peer id, broker URI, client id, credentials and topics out of the
 * JSON reply, retrying up to five times. The other makes a single GET for ICE servers. Both build
 * the same base URL from the config's domain and port and share one CIO client with a 10-second
 * request timeout. Failures are logged rather than thrown, so callers receive null or an empty
 * list.
 */
package vn.syreno.nvr.cloud

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import vn.syreno.nvr.utils.AppLogger

/**
 * Utility to fetch signaling and MQTT information from the signaling server API.
 */
object SignalingHttpClient {
    /**
     * One client instance is reused by every call of both methods.
     */
    private val client = HttpClient(CIO) {
        engine {
            requestTimeout = 10000 // 10 seconds
        }
    }

    suspend fun fetchMqttConnectionInfo(config: CloudConfigData): MqttConnectionInfo? {
        val domain = config.domain.trimEnd('/')
        
        val baseUrl = if (domain.startsWith("http")) {
            "$domain:${config.port}"
        } else {
            "https://$domain:${config.port}"
        }
        
        val url = "$baseUrl/p2p/api/sample/client/connect"
            
        // The credentials "username:password" are turned into UTF-8 bytes and Base64-encoded for
        // the Basic Authorization header.
        val encodedCredentials = Base64.getEncoder()
            .encodeToString("${config.username}:${config.password}".toByteArray())

        val maxRetries = 5

        // Every attempt rebuilds the body and repeats the request. Any exception counts as a
        // failed attempt, including a reply that cannot be parsed or lacks a required field.
        for (attempt in 0 until maxRetries) {
            try {
                val jsonBody = buildJsonObject {
                    put("context", "signal.connect")
                    put("type", "new")
                    put("data", buildJsonObject {
                        put("reference_id", config.serial)
                    })
                    put("auth", buildJsonObject {
                        put("type", "inherit")
                    })
                    put("version", "1.0.2.3")
                    put("data_encode_type", "none")
                }

                val responseStr = client.request(url) {
                    method = HttpMethod.Post
                    header(HttpHeaders.Authorization, "Basic $encodedCredentials")
                    header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                    setBody(jsonBody.toString())
                }.bodyAsText()
                
                val root = Json.parseToJsonElement(responseStr).jsonObject
                
                // peer_id is mandatory because it is also the last fallback for the client id.
                val peerId = root["peer_id"]?.jsonPrimitive?.content 
                    ?: throw IllegalStateException("Missing peer_id in response: $responseStr")
                
                val transports = root["transports"]?.jsonObject
                val transportInfos = transports?.get("transport_infos")?.jsonArray
                
                // Only the first transport whose type is "mqtt" is used. A missing transport_infos
                // array makes the find yield null and ends in the same exception.
                val mqttTransport = transportInfos?.find { 
                    it.jsonObject["type"]?.jsonPrimitive?.content == "mqtt" 
                }?.jsonObject ?: throw IllegalStateException("No MQTT transport in response")

                val mqttData = mqttTransport["data"]?.jsonObject
                    ?: throw IllegalStateException("Missing mqtt data")
                
                val connect = mqttData["connect"]?.jsonObject
                    ?: throw IllegalStateException("Missing connect block")
                
                // The auth block is optional. Absent username or password values become empty
                // strings in the returned info.
                val auth = connect["auth"]?.jsonObject
                val authData = auth?.get("data")?.jsonObject
                
                val functions = mqttData["functions"]?.jsonArray
                    ?: throw IllegalStateException("Missing functions array")

                // The subscription topic is the path of the first function named "received", and
                // the publish topic is the path of the first named "send".
                val subTopic = functions.find { 
                    it.jsonObject["function"]?.jsonPrimitive?.content == "received" 
                }?.jsonObject?.get("path")?.jsonPrimitive?.content
                    ?: throw IllegalStateException("Missing received function path")
                    
                val pubTopic = functions.find { 
                    it.jsonObject["function"]?.jsonPrimitive?.content == "send" 
                }?.jsonObject?.get("path")?.jsonPrimitive?.content
                    ?: throw IllegalStateException("Missing send function path")

                val options = connect["options"]?.jsonObject
                val transportClientId = options?.get("transport_client_id")?.jsonPrimitive?.content
                // Client id precedence is options.transport_client_id, then connect.client_id,
                // then peer_id.
                val clientId = transportClientId
                    ?: connect["client_id"]?.jsonPrimitive?.content
                    ?: peerId

                val serverUri = connect["server"]?.jsonPrimitive?.content
                    ?: throw IllegalStateException("Missing server URI")

                return MqttConnectionInfo(
                    peerId = peerId,
                    serverUri = serverUri,
                    clientId = clientId,
                    mqttUsername = authData?.get("username")?.jsonPrimitive?.content ?: "",
                    mqttPassword = authData?.get("password")?.jsonPrimitive?.content ?: "",
                    subTopic = subTopic,
                    pubTopic = pubTopic
                )
            } catch (e: Exception) {
                val errClass = e::class.simpleName
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "HANDSHAKE_RETRY", "Attempt ${attempt + 1}/$maxRetries failed [${errClass}]: ${e.message}")
                // The method waits five seconds between attempts but not after the last one. The
                // worst case is five requests with four waits, which is 20 seconds of delay on top
                // of each request's timeout.
                if (attempt < maxRetries - 1) {
                    delay(5000)
                }
            }
        }
        // This is reached only after all five attempts have thrown.
        return null // Return null after max retries
    }

    suspend fun fetchIceServers(config: CloudConfigData): List<IceServer> {
        // Unlike the MQTT handshake, this makes a single attempt with no retry.
        return try {
            val encodedCredentials = Base64.getEncoder()
                .encodeToString("${config.username}:${config.password}".toByteArray())
            val domain = config.domain.trimEnd('/')
            
            val baseUrl = if (domain.startsWith("http")) {
                "$domain:${config.port}"
            } else {
                "https://$domain:${config.port}"
            }
            
            val url = "$baseUrl/p2p/api/sample/server/resource/ices"

            val responseStr = client.request(url) {
                method = HttpMethod.Get
                header(HttpHeaders.Authorization, "Basic $encodedCredentials")
            }.bodyAsText()

            // The reply must be a top-level JSON array of objects. A missing "urls" gives an empty
            // list, and username or credential become null when absent or JSON null.
            val root = Json.parseToJsonElement(responseStr).jsonArray
            root.map { element ->
                val obj = element.jsonObject
                IceServer(
                    urls = obj["urls"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
                    username = obj["username"]?.jsonPrimitive?.contentOrNull,
                    credential = obj["credential"]?.jsonPrimitive?.contentOrNull
                )
            }
        } catch (e: Exception) {
            // Any failure yields an empty list. When the exception has no message, an empty string
            // is logged.
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "ICE_FETCH_FAIL", e.message ?: "")
            emptyList()
        }
    }
}
