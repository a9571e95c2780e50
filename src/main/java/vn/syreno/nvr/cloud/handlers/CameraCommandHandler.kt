/*
 * Answers cloud commands about cameras and channels by reading the Cameras and AIEvents tables and
 * building JSON replies. The entry point, handle, maps each function name to a private builder,
 * and playback names are passed on to PlaybackCommandHandler. Simple reads build their reply
 * inline inside an Exposed transaction. Verify, add/edit, delete, snapshot, AI image and discovery
 * work first checks its inputs here, then runs a separate block on runBlocking, so the caller's
 * thread waits until that block returns. Reply tokens come from the three token helpers, which
 * zero-pad the channel id, so every reply names a channel's tokens the same way.
 */
package vn.syreno.nvr.cloud.handlers

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.cloud.DeviceConstants
import vn.syreno.nvr.models.AIEvents
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.routes.OnvifProbeResult
import vn.syreno.nvr.services.CameraService
import vn.syreno.nvr.services.StreamOnlineTracker
import vn.syreno.nvr.utils.AppLogger

/**
 * Handles camera & channel management commands from the cloud.
 */
object CameraCommandHandler {
    /**
     * Picks the builder by exact, case-sensitive name; several aliases share one builder, and any
     * other name returns an E0008 error instead of throwing. Each branch returns a full reply
     * object, so the caller only needs to send it back.
     */
    fun handle(func: String, data: JsonObject): JsonObject = when (func) {
        "get_channels" -> getChannels()
        "get_videosources" -> getVideoSources()
        "get_discoverydevices", "get_discovery", "post_discovery", "refresh_discovery" -> getDiscovery()
        "post_channels_verify" -> postChannelsVerify(data)
        "post_channels", "put_channels" -> postOrPutChannels(func, data)
        "del_channels" -> delChannels(data)
        "get_profiles_channel" -> getProfilesChannel(data)
        "get_ai_event_image" -> getAiEventImage(data)
        "get_snapshot" -> getSnapshot(data)
        // Playback commands (delegate to PlaybackCommandHandler)
        "get_search_findrecordings", "post_search_findrecordings",
        "get_recording_recordingjob",
        "get_search_calendar", "post_search_calendar",
        "post_control_record",
        "post_select_record", "post_select_record_timestamp" -> PlaybackCommandHandler.handle(func, data)
        else -> CommandDispatcher.errorResponse("E0008", "Function not supported: $func")
    }

    // =========================================================================
    // Channel info (static + dynamic online status)
    // =========================================================================

    private fun getChannels(): JsonObject {
        // Runs before the query so that this read sees anything it writes to the channel id
        // column.
        CameraService.backfillChannelIds()

        // Reads every camera row at once and closes the transaction before any JSON is built.
        val rows = transaction {
            Cameras.selectAll().toList()
        }

        // Builds one channel entry per row in table order; entries are not sorted by channel id.
        val channelList = buildJsonArray {
            for (row in rows) {
                // Rows with a null channel id are skipped, so they never show up in the channel
                // list.
                val chId = row[Cameras.channelId] ?: continue
                // A channel reports PTZ when either flag column is true, and the same value fills
                // isPtz and isZoom on both profiles.
                val hasPtz = row[Cameras.hasPtz] || row[Cameras.ptzEnabled]
                // A blank stored token falls back to the padded form, so channel "3" with an empty
                // main token reports MediaProfile00301.
                val mainToken = row[Cameras.mainToken].takeIf { it.isNotBlank() } ?: buildMainToken(chId)
                val subToken = row[Cameras.subToken].takeIf { it.isNotBlank() } ?: buildSubToken(chId)
                // Online state comes from the tracker at request time, not from the table, so two
                // calls in a row can differ.
                val isOnline = StreamOnlineTracker.isOnline(chId)

                addJsonObject {
                    put("channelID", chId)
                    put("status", if (isOnline) "online" else "offline")
                    put("isConnected", isOnline)

                    putJsonObject("xAdrr") {
                        put("host", row[Cameras.ip] ?: "")
                        // The port column is widened to Long before it is written to JSON.
                        put("port", row[Cameras.onvifPort].toLong())
                        // https and rtspPort are fixed numbers here and are not read from the
                        // camera row.
                        put("https", 0)
                        put("rtspPort", 554)
                    }

                    putJsonObject("scopes") {
                        put("location", "")
                        // A blank display name becomes "Camera " plus the channel id, for example
                        // "Camera 7".
                        put("name", row[Cameras.displayName].takeIf { it.isNotBlank() } ?: "Camera $chId")
                        put("hardware", "")
                        put("type", "video_encoder")
                        put("mac", row[Cameras.macAddress] ?: "")
                        put("manufacture", row[Cameras.manufacturer])
                        put("model", row[Cameras.model])
                        put("firmwareVersion", "")
                        put("serialNumber", "")
                    }

                    putJsonObject("mediaProfile") {
                        // Uses the same video source token that getVideoSources and
                        // getProfilesChannel report for this channel.
                        put("tokenVS", buildVideoSourceToken(chId))
                        putJsonArray("listTokenMP") {
                            addJsonObject {
                                put("name", "MediaProfile_Channel${chId}_MainStream")
                                put("token", mainToken)
                                put("nodeToken", "")
                                put("isPtz", hasPtz)
                                put("isZoom", hasPtz)
                                put("videoEncodingSupport", "H264")
                                put("isLive", true)
                            }
                            addJsonObject {
                                put("name", "MediaProfile_Channel${chId}_SubStream")
                                put("token", subToken)
                                put("nodeToken", "")
                                put("isPtz", hasPtz)
                                put("isZoom", hasPtz)
                                put("videoEncodingSupport", "H264")
                                put("isLive", true)
                            }
                        }
                    }

                    put("peerID", "")
                    put("snapShotUrl", "")
                    put("snapShotUrl_Private", "")
                    put("isPtz", hasPtz)
                    put("isPlayback", true)
                    put("channelStatus", 0)
                }
            }
        }

        return buildJsonObject {
            put("status", true)
            put("message", "get.channels.success")
            put("error_code", "")
            putJsonObject("data") {
                // maxChannelNum is the device constant, not the number of rows returned, so the
                // list can be shorter than it.
                put("maxChannelNum", DeviceConstants.NUMBER_OF_CHANNEL)
                put("channels", channelList)
            }
        }
    }

    // =========================================================================
    // Channel verification
    // =========================================================================

    private fun postChannelsVerify(data: JsonObject): JsonObject {
        // A missing host returns E0007 at once. A JSON null host is not missing here, because
        // content on JsonNull gives the text "null".
        val host = data["host"]?.jsonPrimitive?.content
            ?: return CommandDispatcher.errorResponse("E0007", "Missing host")
        // A port that is absent or not an integer, such as "abc", falls back to 80.
        val port = data["port"]?.jsonPrimitive?.intOrNull ?: 80
        val username = data["username"]?.jsonPrimitive?.content ?: "admin"
        val password = data["password"]?.jsonPrimitive?.content ?: ""

        // Blocks the calling thread until the verify block finishes, and returns that block's
        // reply unchanged.
        return runBlocking(block = CameraCommandHandlerChannelVerify(host, port, username, password))
    }

    // =========================================================================
    // Add / Edit / Delete channel
    // =========================================================================

    private fun postOrPutChannels(func: String, data: JsonObject): JsonObject {
        // Logs the payload without the password and _data keys and cuts the text to 500
        // characters, so credentials and large bodies stay out of the log.
        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "CHANNEL_ADD_PAYLOAD",
            "func=$func keys=${data.keys} raw=${JsonObject(data - "password" - "_data").toString().take(500)}")

        // Accepts either channel_id or channelID; channel_id wins when both are present.
        val channelId = data["channel_id"]?.jsonPrimitive?.content
            ?: data["channelID"]?.jsonPrimitive?.content
            ?: return CommandDispatcher.errorResponse("E0007", "Missing channel_id")
        val host = data["host"]?.jsonPrimitive?.content
            ?: return CommandDispatcher.errorResponse("E0007", "Missing host")
        val port = data["port"]?.jsonPrimitive?.intOrNull ?: 80
        val username = data["username"]?.jsonPrimitive?.content ?: "admin"
        val password = data["password"]?.jsonPrimitive?.content ?: ""
        // The name is the first non-empty value of name, then manufacture. If both are absent or
        // empty, it becomes "Camera " plus the channel id.
        val name = listOf("name", "manufacture")
            .mapNotNull { key -> data[key]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() } }
            .firstOrNull() ?: "Camera $channelId"
        // Defaults to "Unknown" only when the key is absent; an empty string is kept as it is.
        val manufacture = data["manufacture"]?.jsonPrimitive?.content ?: "Unknown"

        // The same block handles both post and put. The func name is passed along so the block can
        // tell them apart.
        return runBlocking(
            block = CameraCommandHandlerChannelApply(
                channelId, host, port, username, password, name, manufacture, func
            )
        )
    }

    /**
     * Needs only a channel id; every other key in the payload is ignored.
     */
    private fun delChannels(data: JsonObject): JsonObject {
        val channelId = data["channel_id"]?.jsonPrimitive?.content
            ?: data["channelID"]?.jsonPrimitive?.content
            ?: return CommandDispatcher.errorResponse("E0007", "Missing channel_id")

        // Blocks until the delete block returns, and passes its reply back unchanged.
        return runBlocking(block = CameraCommandHandlerChannelDelete(channelId))
    }

    // =========================================================================
    // AI Event Image
    // =========================================================================

    @JvmField
    internal val frigateHttp = HttpClient(CIO) {
        // CIO request timeout in milliseconds, so each request made with this client gives up
        // after ten seconds.
        engine { requestTimeout = 10_000 }
    }
    /**
     * A getter that reads the environment on every access. A change to FRIGATE_URL takes effect on
     * the next use, and a fixed local default is used when it is unset.
     */
    internal val frigateUrl: String get() = System.getenv("FRIGATE_URL") ?: "http://127.0.0.1:5000"

    /**
     * Checks that the event exists in the database before any fetch, so an unknown id returns
     * E0013 without running the fetch block.
     */
    private fun getAiEventImage(data: JsonObject): JsonObject {
        // Takes event_id first and uuid second; if both are missing it returns E0007.
        val eventId = data["event_id"]?.jsonPrimitive?.content
            ?: data["uuid"]?.jsonPrimitive?.content
            ?: return CommandDispatcher.errorResponse("E0007", "Missing event_id")

        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "AI_EVENT_IMAGE_REQ",
            "eventId=$eventId")

        // Lookup event in ai_events table
        val eventRow = try {
            // Looks the event up by primary key and takes at most one row.
            transaction {
                AIEvents.selectAll()
                    .where { AIEvents.id eq eventId }
                    .firstOrNull()
            }
        } catch (e: Exception) {
            // A database error is logged and turned into null, so the caller gets the same E0013
            // reply as for a missing row.
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "AI_EVENT_DB_FAIL",
                "eventId=$eventId err=${e.message}")
            null
        }

        if (eventRow == null) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "AI_EVENT_NOT_FOUND",
                "eventId=$eventId not in ai_events DB")
            return CommandDispatcher.errorResponse("E0013", "Event not found: $eventId")
        }

        // The stored snapshot path is read only for the log line below; the fetch block receives
        // the event id only.
        val snapshotPath = eventRow[AIEvents.snapshotPath]

        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "AI_EVENT_FOUND",
            "eventId=$eventId snapshotPath=$snapshotPath")

        return runBlocking(block = CameraCommandHandlerAiEventImageFetch(eventId))
    }

    // =========================================================================
    // Snapshot
    // =========================================================================

    private fun getSnapshot(data: JsonObject): JsonObject {
        // Command parameters are read from two nested objects, _params and _data; a missing one is
        // treated as empty.
        val params = data["_params"]?.jsonObject ?: JsonObject(emptyMap())
        val body = data["_data"]?.jsonObject ?: JsonObject(emptyMap())
        // The token is looked up in this order: _params.token, then _params.sourceToken, then
        // _data.sourceToken. contentOrNull turns a JSON null into null, so the next key is tried.
        val profileToken = params["token"]?.jsonPrimitive?.contentOrNull
            ?: params["sourceToken"]?.jsonPrimitive?.contentOrNull
            ?: body["sourceToken"]?.jsonPrimitive?.contentOrNull
        // The upload URL may be null, and it is passed on as null. A missing access token becomes
        // an empty string.
        val uploadUrl = body["url"]?.jsonPrimitive?.contentOrNull
        val accessToken = body["token"]?.jsonPrimitive?.contentOrNull ?: ""

        AppLogger.info(AppLogger.Module.SYSTEM, "CLOUD", "SNAPSHOT_REQ",
            "profileToken=$profileToken uploadUrl=${uploadUrl?.take(120)}")

        // An empty or blank token is rejected here, before any database query.
        if (profileToken.isNullOrBlank()) {
            return CommandDispatcher.errorResponse("E0007", "Missing profile token")
        }

        // Resolve slug from token
        val camera = transaction {
            // The token can match either the main or the sub stream column, so both profile tokens
            // lead to the same camera.
            Cameras.selectAll()
                .where { (Cameras.mainToken eq profileToken) or (Cameras.subToken eq profileToken) }
                .firstOrNull()
        } ?: return CommandDispatcher.errorResponse("E0013", "Camera not found for token $profileToken")

        // The snapshot block gets the camera's slug, not its channel id. The profile token is
        // passed along as well.
        val slug = camera[Cameras.slug]

        return runBlocking(
            block = CameraCommandHandlerSnapshotSend(slug, uploadUrl, accessToken, profileToken)
        )
    }

    // =========================================================================
    // Discovery
    // =========================================================================

    private fun getDiscovery(): JsonObject {
        // Every probe result and every failure is handled inside the array builder. If the probe
        // throws, the array stays empty and the reply still reports success.
        val items = buildJsonArray {
            try {
                // Waits for the probe block to finish; how long this takes depends on that block.
                val devices: List<OnvifProbeResult> =
                    runBlocking(block = CameraCommandHandlerOnvifProbe())
                AppLogger.info(AppLogger.Module.CLOUD, "DISCOVERY", "SCAN_OK", "count=${devices.size}")

                for (d in devices) {
                    addJsonObject {
                        putJsonObject("scopes") {
                            put("hardware", d.hardware)
                            put("location", d.location)
                            // mac is always sent empty in discovery results, because the probe
                            // result's fields are not used for it.
                            put("mac", "")
                            put("manufacture", d.manufacturer)
                            put("name", d.name)
                            put("type", "video_encoder")
                        }
                        putJsonObject("xAdrr") {
                            put("host", d.ip)
                            // The probe's https flag is sent as 1 or 0, to match the numeric https
                            // field in getChannels.
                            put("https", if (d.https) 1 else 0)
                            put("port", d.port)
                        }
                    }
                }
            } catch (e: Exception) {
                AppLogger.warn(AppLogger.Module.CLOUD, "DISCOVERY", "SCAN_FAIL", "err=${e.message}")
            }
        }

        return buildJsonObject {
            put("status", true)
            put("message", "get.discovery.success")
            put("error_code", "")
            putJsonObject("data") { put("device", items) }
        }
    }

    // =========================================================================
    // Video sources
    // =========================================================================

    private fun getVideoSources(): JsonObject {
        // Reads every camera, like getChannels, but without running the channel id backfill first.
        val rows = transaction {
            Cameras.selectAll().toList()
        }

        return buildJsonObject {
            put("status", true)
            put("message", "get.videosources.success")
            put("error_code", "")
            putJsonObject("data") {
                putJsonArray("videoSources") {
                    for (row in rows) {
                        // Rows without a channel id are skipped here as well, so both lists cover
                        // the same channels once the ids are filled in.
                        val chId = row[Cameras.channelId] ?: continue
                        addJsonObject {
                            put("channelID", chId)
                            put("token", buildVideoSourceToken(chId))
                            // Frame rate, resolution and all imaging values are fixed numbers;
                            // none are read from the camera row.
                            put("framerate", 25.000)
                            putJsonObject("resolution") {
                                put("width", 1920)
                                put("height", 1080)
                            }
                            putJsonObject("imaging") {
                                put("brightness", 50)
                                put("colorSaturation", 50)
                                put("contrast", 50)
                                putJsonObject("focus") {
                                    put("autoFocusMode", "AUTO")
                                    put("defaultSpeed", 0)
                                    put("nearLimit", 0)
                                    put("farLimit", 0)
                                }
                                put("irCutFilter", "AUTO")
                                put("sharpness", 50)
                                putJsonObject("wideDynamicRange") {
                                    put("mode", "OFF")
                                    put("level", 0)
                                }
                                putJsonObject("whiteBalance") {
                                    put("mode", "AUTO")
                                    put("crGain", 0)
                                    put("cbGain", 0)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // =========================================================================
    // Get profiles channel
    // =========================================================================

    private fun getProfilesChannel(data: JsonObject): JsonObject {
        // A missing id becomes the empty string and is still queried; no error is returned for it.
        val channelId = data["channel_id"]?.jsonPrimitive?.content
            ?: data["channelID"]?.jsonPrimitive?.content
            ?: ""

        // When no row matches, camera is null and both tokens fall back to their padded built
        // forms.
        val camera = transaction {
            Cameras.selectAll()
                .where { Cameras.channelId eq channelId }
                .firstOrNull()
        }

        val mainToken = camera?.get(Cameras.mainToken)?.takeIf { it.isNotBlank() }
            ?: buildMainToken(channelId)
        val subToken = camera?.get(Cameras.subToken)?.takeIf { it.isNotBlank() }
            ?: buildSubToken(channelId)

        // padStart only lengthens the id, never cuts it: "12" becomes "012", "1234" stays "1234",
        // and "" becomes "000".
        val pad = channelId.padStart(3, '0')
        val videoSourceToken = buildVideoSourceToken(channelId)
        // For channel "12" this gives V_SRC_CFG_01201; the sub stream encoder below uses the same
        // prefix ending in 02.
        val videoSourceConfigToken = "V_SRC_CFG_${pad}01"

        return buildJsonObject {
            put("status", true)
            put("message", "get.channelprofiles.success")
            put("error_code", "")
            putJsonObject("data") {
                putJsonArray("profiles") {
                    // ---- MainStream Profile ----
                    addJsonObject {
                        put("name", "MediaProfile_Channel${channelId}_MainStream")
                        // The reply always holds a main and a sub profile, whether or not the
                        // camera row exists.
                        put("token", mainToken)
                        put("channelID", channelId)
                        put("fixed", false)
                        putJsonObject("videoSourceConfiguration") {
                            put("name", "VideoSourceConfig_Channel${channelId}")
                            put("channelID", channelId)
                            put("token", videoSourceConfigToken)
                            put("sourceToken", videoSourceToken)
                            putJsonObject("bounds") {
                                put("x", 0)
                                put("y", 0)
                                put("width", 1920)
                                put("height", 1080)
                            }
                        }
                        putJsonObject("videoEncoderConfiguration") {
                            put("name", "VideoEncoderConfig_Channel${channelId}_MainStream")
                            // The main encoder token uses the same value as the video source
                            // configuration token, while the sub encoder has its own token ending
                            // in 02.
                            put("token", videoSourceConfigToken)
                            put("encoding", "H264")
                            putJsonObject("h264") {
                                put("govLength", 25)
                                put("h264Profile", "Main")
                            }
                            putJsonObject("resolution") {
                                put("width", 1920)
                                put("height", 1080)
                            }
                            put("quality", 50)
                            putJsonObject("rateControl") {
                                put("frameRateLimit", 25)
                                put("encodingInterval", 1)
                                // Fixed main stream limits: 1920x1080 at 25 fps and a 4096000
                                // bitrate limit. The sub stream below uses 640x480 at 15 fps and
                                // 1024000.
                                put("bitrateLimit", 4096000)
                            }
                            putJsonObject("multicast") {
                                putJsonObject("address") {
                                    put("type", "IPv4")
                                    put("IPv4Address", "0.0.0.0")
                                }
                                put("port", 0)
                                put("TTL", 0)
                                put("autoStart", false)
                            }
                            put("sessionTimeout", 0)
                        }
                    }
                    // ---- SubStream Profile ----
                    addJsonObject {
                        put("name", "MediaProfile_Channel${channelId}_SubStream")
                        put("token", subToken)
                        put("channelID", channelId)
                        put("fixed", false)
                        putJsonObject("videoSourceConfiguration") {
                            put("name", "VideoSourceConfig_Channel${channelId}")
                            put("channelID", channelId)
                            // Both profiles point to the same video source configuration, so the
                            // sub stream reports the full 1920x1080 bounds.
                            put("token", videoSourceConfigToken)
                            put("sourceToken", videoSourceToken)
                            putJsonObject("bounds") {
                                put("x", 0)
                                put("y", 0)
                                put("width", 1920)
                                put("height", 1080)
                            }
                        }
                        putJsonObject("videoEncoderConfiguration") {
                            put("name", "VideoEncoderConfig_Channel${channelId}_SubStream")
                            // This is the only token in the sub profile that differs from the main
                            // profile apart from the profile token itself.
                            put("token", "V_SRC_CFG_${pad}02")
                            put("encoding", "H264")
                            putJsonObject("h264") {
                                put("govLength", 25)
                                put("h264Profile", "Main")
                            }
                            putJsonObject("resolution") {
                                put("width", 640)
                                put("height", 480)
                            }
                            put("quality", 50)
                            putJsonObject("rateControl") {
                                put("frameRateLimit", 15)
                                put("encodingInterval", 1)
                                put("bitrateLimit", 1024000)
                            }
                            putJsonObject("multicast") {
                                putJsonObject("address") {
                                    put("type", "IPv4")
                                    put("IPv4Address", "0.0.0.0")
                                }
                                put("port", 0)
                                put("TTL", 0)
                                put("autoStart", false)
                            }
                            put("sessionTimeout", 0)
                        }
                    }
                }
            }
        }
    }

    // =========================================================================
    // Token helpers
    // =========================================================================

    /** Build main stream token: MediaProfile{channel:'03d'}01 */
    fun buildMainToken(channelId: String): String =
        "MediaProfile${channelId.padStart(3, '0')}01"

    /** Build sub stream token: MediaProfile{channel:'03d'}02 */
    fun buildSubToken(channelId: String): String =
        "MediaProfile${channelId.padStart(3, '0')}02"

    /** Build videoSource token: V_SRC_{channel:'03d'}01 */
    fun buildVideoSourceToken(channelId: String): String =
        "V_SRC_${channelId.padStart(3, '0')}01"

    // =========================================================================
    // CRUD responses
    // =========================================================================

    internal fun crudSuccess(message: String): JsonObject = buildJsonObject {
        // A shared success reply for channel changes. data.status is always an empty string, so
        // callers should rely on the top-level status.
        put("status", true)
        put("message", message)
        put("error_code", "")
        putJsonObject("data") {
            put("status", "")
        }
    }

    /**
     * Has the same shape as crudSuccess, plus a boolean that reports whether Frigate was
     * restarted.
     */
    internal fun crudSuccessWithFrigate(message: String, frigateRestarted: Boolean): JsonObject = buildJsonObject {
        put("status", true)
        put("message", message)
        put("error_code", "")
        putJsonObject("data") {
            put("status", "")
            put("frigate_restarted", frigateRestarted)
        }
    }
}
