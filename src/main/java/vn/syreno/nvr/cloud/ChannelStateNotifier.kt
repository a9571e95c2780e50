/*
 * Publishes a nested JSON notification listing each camera channel's status through a publish
 * function supplied by the caller. The topic, peer id and status snapshot are pulled from injected
 * lambdas on every send, so changes to them show up on the next send. start runs a loop that sends
 * every 5 seconds, and triggerNow sends once on the same coroutine scope. Both paths skip the send
 * and only log when the topic or peer id is blank or the snapshot is null. Neither path lets a
 * failed send escape: the error is logged instead.
 */
package vn.syreno.nvr.cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import vn.syreno.nvr.utils.AppLogger

class ChannelStateNotifier(
    private val publish: (topic: String, payload: String) -> Unit,
    private val getMainPubTopic: () -> String,
    private val getMyPeerId: () -> String,
    private val getCameraStatuses: () -> List<Pair<String, String>>?  // (channelID, status)
) {
    /**
     * SupervisorJob keeps a failed child, such as a triggerNow launch, from cancelling the scope
     * or the heartbeat loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only the periodic loop; coroutines launched by triggerNow are not tracked here, so
     * stop does not cancel them.
     */
    private var job: Job? = null

    fun start() {
        job = scope.launch {
            while (isActive) {
                // The delay comes before the send, so the first heartbeat goes out about 5 s after
                // start. Because the delay sits outside the try, cancellation ends the loop.
                delay(5_000L)
                try {
                    val sent = sendHeartbeatStates()
                    if (sent != null) {
                        // For example, a snapshot of ("1","online") and ("2","offline") logs
                        // "ch1=online ch2=offline".
                        val summary = sent.joinToString(" ") { (ch, s) -> "ch$ch=$s" }
                        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "HEARTBEAT_SENT", "${sent.size} camera(s) $summary")
                    } else {
                        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "HEARTBEAT_SKIPPED", "chưa có trạng thái camera đáng tin — không gửi notify lần này")
                    }
                } catch (e: Exception) {
                    // The exception is swallowed so the loop keeps running, and the next attempt
                    // comes 5 s later.
                    AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "HEARTBEAT_ERROR", e.message ?: "")
                }
            }
        }
    }

    /**
     * Only the loop is cancelled; the scope stays usable, so start can run again.
     */
    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * This does not reset the loop's timer, so a regular heartbeat may follow shortly after it.
     */
    fun triggerNow() {
        scope.launch {
            try {
                val sent = sendHeartbeatStates()
                if (sent != null) AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "NOTIFY_TRIGGERED", "${sent.size} camera(s) notified immediately")
                else AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "NOTIFY_TRIGGER_SKIP", "chưa có trạng thái camera đáng tin — nhịp heartbeat sẽ gửi sau")
            } catch (e: Exception) {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "NOTIFY_TRIGGER_ERROR", e.message ?: "")
            }
        }
    }

    /**
     * Returns the snapshot that was published, or null when nothing was sent.
     */
    private fun sendHeartbeatStates(): List<Pair<String, String>>? {
        val topic = getMainPubTopic()
        val myPeerId = getMyPeerId()
        if (topic.isBlank() || myPeerId.isBlank()) return null

        // Lấy snapshot; null = chưa có trạng thái đáng tin → bỏ nhịp, không publish gì.
        val states = getCameraStatuses() ?: return null

        // Channel order follows the snapshot. An empty list still publishes an empty channels
        // array.
        val channelsJson = buildJsonArray {
            states.forEach { (ch, status) ->
                addJsonObject {
                    put("channelID", ch)
                    put("status", status)
                }
            }
        }
        val payload = buildJsonObject {
            put("context", "signal.message")
            put("type", "event.data")
            put("source_id", myPeerId)
            put("target_id", "server")
            put("auth", buildJsonObject { put("type", "inherit") })
            put("version", "1.0.2.3")
            put("data_encode_type", "none")
            put("data", buildJsonObject {
                put("event_id", "")
                // The time is epoch milliseconds, taken at build time.
                put("time", System.currentTimeMillis())
                put("data", buildJsonObject {
                    put("envelope", buildJsonObject {
                        put("header", buildJsonObject { put("component", "notify_service") })
                        put("body", buildJsonObject {
                            put("func", "notify_channels_state")
                            put("status", true)
                            put("data", buildJsonObject {
                                put("status", true)
                                put("data", buildJsonObject { put("channels", channelsJson) })
                            })
                        })
                    })
                })
            })
        }

        // If publish throws, the exception reaches the caller's catch and states is not returned.
        publish(topic, payload.toString())
        return states
    }
}
