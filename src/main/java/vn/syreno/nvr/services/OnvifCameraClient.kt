/*
 * Talks ONVIF SOAP to one camera, whose device URL comes from ONVIF_DEFAULT_ENDPOINT. Each request
 * is authenticated with the username and password given to the constructor. Device information and
 * capabilities go to the device URL. Profiles are fetched from the media address that the
 * capabilities reply advertises. Pan-tilt-zoom (PTZ) moves and stops look up the PTZ service
 * through OnvifSoapClient's cached helper.
 */
package vn.syreno.nvr.services

import java.io.Closeable
import java.net.URI
import vn.syreno.nvr.routes.OnvifSoapClient

/**
 * ONVIF client for the camera at [DEFAULT_ENDPOINT], built on [OnvifSoapClient]'s SOAP calls.
 * Each call opens its own HTTP connection, so [close] has nothing to release.
 */
class OnvifCameraClient(private val username: String, private val password: String) : Closeable {

    companion object {
        /** Device service URL, e.g. http://192.168.1.64/onvif/device_service (env ONVIF_DEFAULT_ENDPOINT). */
        val DEFAULT_ENDPOINT: String = System.getenv("ONVIF_DEFAULT_ENDPOINT") ?: ""
    }

    /**
     * Parsed when the instance is built; host and port read it on each use, so an unset endpoint
     * fails only when a call needs the host.
     */
    private val endpoint = URI(DEFAULT_ENDPOINT)
    private val host: String get() = endpoint.host ?: error("ONVIF_DEFAULT_ENDPOINT is not set")
    /**
     * A URL without an explicit port reports -1, which falls back to HTTP's 80.
     */
    private val port: Int get() = if (endpoint.port > 0) endpoint.port else 80

    private suspend fun soap(url: String, body: String): String =
        OnvifSoapClient.sendSoapPost(url, OnvifSoapClient.buildSoapRequest(OnvifSoapClient.getOnvifAuthHeader(username, password), body))

    suspend fun getDeviceInformation(): OnvifDeviceDetails {
        val res = soap(DEFAULT_ENDPOINT, "<tds:GetDeviceInformation/>")
        // Missing tags become empty strings, so the result always has all five fields.
        fun value(tag: String) = OnvifSoapClient.extractValue(res, tag) ?: ""
        return OnvifDeviceDetails(value("Manufacturer"), value("Model"), value("FirmwareVersion"), value("SerialNumber"), value("HardwareId"))
    }

    suspend fun getProfiles(): List<String> {
        val capRes = soap(DEFAULT_ENDPOINT, "<tds:GetCapabilities><tds:Category>Media</tds:Category></tds:GetCapabilities>")
        val rawMediaUrl = OnvifSoapClient.extractValue(capRes, "XAddr") ?: throw Exception("Media service not found on device")
        val mediaUrl = rawMediaUrl.replace(Regex("http://[0-9\\.]+(:[0-9]+)?"), "http://$host:$port")
        return OnvifSoapClient.extractAllAttributes(soap(mediaUrl, "<trt:GetProfiles/>"), "Profiles", "token")
    }

    suspend fun moveCamera(profileToken: String, pan: Double, tilt: Double, zoom: Double) {
        // Only the PTZ service URL is used; the cached token is ignored in favour of the caller's
        // profileToken.
        val (ptzUrl, _) = OnvifSoapClient.getPtzServiceUrlAndTokenCached(host, port, username, password)
        OnvifSoapClient.continuousMove(ptzUrl, profileToken, username, password, pan, tilt, zoom)
    }

    suspend fun stopCamera(profileToken: String) {
        val (ptzUrl, _) = OnvifSoapClient.getPtzServiceUrlAndTokenCached(host, port, username, password)
        OnvifSoapClient.stopMove(ptzUrl, profileToken, username, password)
    }

    override fun close() {}
}
