/*
 * Wraps adding or updating a camera channel as a suspending function of a coroutine scope that
 * returns a JSON reply. It calls CameraService.applyAndPersistFromOnvif with the connection
 * details. On success it broadcasts channel state and builds a CRUD success reply. On failure it
 * logs a warning and returns error E0007.
 */
package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.cloud.SignalingManager
import vn.syreno.nvr.services.CameraService
import vn.syreno.nvr.utils.AppLogger

internal class CameraCommandHandlerChannelApply(
    private val channelId: String,
    private val host: String,
    private val port: Int,
    private val user: String,
    private val pass: String,
    private val name: String,
    private val manufacture: String,
    private val func: String
) : suspend (CoroutineScope) -> JsonObject {
    /**
     * The func value is not passed to CameraService; it only picks the message key.
     * "post_channels" gives post.device.success, and any other value gives put.device.success. The
     * result's frigateRestarted flag goes into the reply. A failure with a null message falls back
     * to "Failed to add camera".
     */
    override suspend fun invoke(scope: CoroutineScope): JsonObject {
        return CameraService.applyAndPersistFromOnvif(
            channelId = channelId, host = host, port = port, user = user, pass = pass, name = name, manufacture = manufacture
        ).fold(
            onSuccess = { applied ->
                val msgKey = if (func == "post_channels") "post.device.success" else "put.device.success"
                // Broadcast channel state after creating/updating the channel.
                SignalingManager.triggerChannelStateNotification()
                CameraCommandHandler.crudSuccessWithFrigate(msgKey, applied.frigateRestarted)
            },
            onFailure = {
                AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "CHANNEL_ADD_FAIL", it.message ?: "")
                CommandDispatcher.errorResponse("E0007", it.message ?: "Failed to add camera")
            }
        )
    }
}
