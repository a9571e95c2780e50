/*
 * Checks that a camera answers an ONVIF device-info and stream query within the time limit. A
 * normal return gives the success response keyed post.device.success, and any exception gives
 * error E0007.
 */
package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.routes.OnvifSoapClient

/**
 * Probes the camera over ONVIF, giving up after 10 seconds.
 */
internal class CameraCommandHandlerChannelVerify(
    private val host: String,
    private val port: Int,
    private val user: String,
    private val pass: String,
) : suspend (CoroutineScope) -> JsonObject {

    override suspend fun invoke(scope: CoroutineScope): JsonObject {
        return try {
            withTimeout(10_000L) {
                // The returned info is discarded, so only whether this call completes without
                // throwing decides the outcome.
                OnvifSoapClient.getDeviceInfoAndStream(host, port, user, pass)
            }
            CameraCommandHandler.crudSuccess("post.device.success")
        } catch (e: Exception) {
            // A timeout from withTimeout is an Exception too, so it lands here as E0007 with the
            // timeout's message.
            CommandDispatcher.errorResponse("E0007", "ONVIF probe failed: ${e.message}")
        }
    }
}
