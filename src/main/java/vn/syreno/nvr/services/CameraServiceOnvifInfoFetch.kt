/*
 * Wraps the ONVIF device info and stream lookup for one camera as a suspend function, passing the
 * fixed host, port and credentials to OnvifSoapClient.getDeviceInfoAndStream.
 */
package vn.syreno.nvr.services

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.routes.OnvifDeviceInfo
import vn.syreno.nvr.routes.OnvifSoapClient

// Đọc device info + stream của camera qua ONVIF SOAP.
internal class CameraServiceOnvifInfoFetch(
    private val host: String,
    private val port: Int,
    private val user: String,
    private val pass: String,
) : suspend (CoroutineScope) -> OnvifDeviceInfo {
    override suspend fun invoke(scope: CoroutineScope): OnvifDeviceInfo =
        OnvifSoapClient.getDeviceInfoAndStream(host, port, user, pass)
}
