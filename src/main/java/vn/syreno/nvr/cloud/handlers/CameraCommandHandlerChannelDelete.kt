package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import vn.syreno.nvr.cloud.SignalingManager
import vn.syreno.nvr.services.CameraService
import vn.syreno.nvr.utils.AppLogger

/**
 * Handler: channel_del
 * Removes the channel and persists the change. A failure is only logged;
 * the channel state notification is triggered and success is reported either way.
 */
internal class CameraCommandHandlerChannelDelete(private val channelId: String) : suspend (CoroutineScope) -> JsonObject {
    override suspend fun invoke(scope: CoroutineScope): JsonObject {
        CameraService.removeAndPersist(channelId).onFailure { e ->
            AppLogger.warn(AppLogger.Module.SYSTEM, "CLOUD", "CHANNEL_DEL_FAIL", e.message ?: "")
        }

        SignalingManager.triggerChannelStateNotification()

        // The reply is delete.device.success whether or not removal succeeded, so callers must not
        // read it as proof that the channel was removed.
        return CameraCommandHandler.crudSuccess("delete.device.success")
    }
}
