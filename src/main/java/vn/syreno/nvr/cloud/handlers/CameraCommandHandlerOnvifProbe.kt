package vn.syreno.nvr.cloud.handlers

import kotlinx.coroutines.CoroutineScope
import vn.syreno.nvr.routes.OnvifProbeResult
import vn.syreno.nvr.routes.probeOnvifNetwork

/**
 * Probes the local network for ONVIF devices and returns the results.
 */
internal class CameraCommandHandlerOnvifProbe : suspend (CoroutineScope) -> List<OnvifProbeResult> {
    /**
     * Returns the probe list as is; no timeout or error handling is added here.
     */
    override suspend fun invoke(scope: CoroutineScope): List<OnvifProbeResult> {
        return probeOnvifNetwork()
    }
}
