/*
 * Implements a minimal ONVIF device and media endpoint over SOAP. A single POST handler reads the
 * raw request text and picks the action from the first element inside the SOAP Body. It then
 * builds the reply body from string templates. Replies are wrapped in a SOAP 1.2 envelope sent as
 * application/soap+xml. Unknown actions get a Sender fault with HTTP 400, and so does GetStreamUri
 * when its token is missing or cannot be resolved. Profiles come from camera channels through
 * CameraCommandHandler's token builders, and stream URIs come from
 * SignalingManager.resolveStreamId.
 */
package vn.syreno.nvr.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.cloud.SignalingManager
import vn.syreno.nvr.cloud.handlers.CameraCommandHandler
import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.services.OnvifServerService

/**
 * Content type shared by every reply, faults included.
 */
private val soapContentType = ContentType.parse("application/soap+xml; charset=utf-8")

/**
 * Declares the s, tds, trt and tt prefixes; every body template must use only these prefixes.
 */
private fun soapEnvelope(body: String) = """<?xml version="1.0" encoding="UTF-8"?>
<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:tds="http://www.onvif.org/ver10/device/wsdl" xmlns:trt="http://www.onvif.org/ver10/media/wsdl" xmlns:tt="http://www.onvif.org/ver10/schema">
<s:Body>$body</s:Body>
</s:Envelope>"""

/**
 * The reason is inserted verbatim; its only inputs are fixed texts and the action name, which the
 * action regex limits to word characters.
 */
private fun soapFault(reason: String) =
    """<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang="en">$reason</s:Text></s:Reason></s:Fault>"""

/**
 * Builds one GetServices entry; every service reports version 2.0 and the same XAddr.
 */
private fun service(namespace: String, xaddr: String) =
    """<tds:Service><tds:Namespace>$namespace</tds:Namespace><tds:XAddr>$xaddr</tds:XAddr><tds:Version><tt:Major>2</tt:Major><tt:Minor>0</tt:Minor></tds:Version></tds:Service>"""

/**
 * ONVIF device service advertised by OnvifServerService's WS-Discovery replies.
 * Answers by the first element of the SOAP body; media is served at this same URL.
 */
fun Route.onvifServerRouting() {
    post("/onvif/device_service") {
        val request = call.receiveText()
        // Captures the local name of the first element after Body, ignoring any namespace prefix.
        // For example, "<s:Body><trt:GetProfiles/>" yields GetProfiles. When nothing matches,
        // action is null.
        val action = Regex("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").find(request)?.groupValues?.get(1)
        // Device and media share this single address, which GetCapabilities and GetServices both
        // advertise.
        val xaddr = "${OnvifServerService.httpBase()}/onvif/device_service"

        val body: String? = when (action) {
            "GetSystemDateAndTime" -> {
                // Fields are read in UTC, matching the UTCDateTime element they fill.
                val now = ZonedDateTime.now(ZoneOffset.UTC)
                "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>" +
                    "<tt:DaylightSavings>false</tt:DaylightSavings><tt:UTCDateTime>" +
                    "<tt:Time><tt:Hour>${now.hour}</tt:Hour><tt:Minute>${now.minute}</tt:Minute><tt:Second>${now.second}</tt:Second></tt:Time>" +
                    "<tt:Date><tt:Year>${now.year}</tt:Year><tt:Month>${now.monthValue}</tt:Month><tt:Day>${now.dayOfMonth}</tt:Day></tt:Date>" +
                    "</tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>"
            }
            // Same fixed values as the cloud get_information command.
            "GetDeviceInformation" ->
                "<tds:GetDeviceInformationResponse><tds:Manufacturer>Bkav</tds:Manufacturer><tds:Model>NVR</tds:Model>" +
                    "<tds:FirmwareVersion>1.0.3.2</tds:FirmwareVersion><tds:SerialNumber>${SignalingManager.deviceSerial}</tds:SerialNumber>" +
                    "<tds:HardwareId>NVR-01</tds:HardwareId></tds:GetDeviceInformationResponse>"
            "GetCapabilities" ->
                "<tds:GetCapabilitiesResponse><tds:Capabilities>" +
                    "<tt:Device><tt:XAddr>$xaddr</tt:XAddr></tt:Device>" +
                    "<tt:Media><tt:XAddr>$xaddr</tt:XAddr><tt:StreamingCapabilities><tt:RTPMulticast>false</tt:RTPMulticast>" +
                    "<tt:RTP_TCP>true</tt:RTP_TCP><tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP></tt:StreamingCapabilities></tt:Media>" +
                    "</tds:Capabilities></tds:GetCapabilitiesResponse>"
            "GetServices" ->
                "<tds:GetServicesResponse>" +
                    service("http://www.onvif.org/ver10/device/wsdl", xaddr) +
                    service("http://www.onvif.org/ver10/media/wsdl", xaddr) +
                    "</tds:GetServicesResponse>"
            "GetProfiles" -> {
                // Cameras without a channel are skipped. Each channel yields two profiles; for
                // example, channel 3 gives names 3_main and 3_sub.
                val channels = transaction { Cameras.selectAll().mapNotNull { it[Cameras.channelId] } }
                "<trt:GetProfilesResponse>" + channels.joinToString("") { ch ->
                    "<trt:Profiles token=\"${CameraCommandHandler.buildMainToken(ch)}\" fixed=\"true\"><tt:Name>${ch}_main</tt:Name></trt:Profiles>" +
                        "<trt:Profiles token=\"${CameraCommandHandler.buildSubToken(ch)}\" fixed=\"true\"><tt:Name>${ch}_sub</tt:Name></trt:Profiles>"
                } + "</trt:GetProfilesResponse>"
            }
            "GetStreamUri" -> {
                // Takes the text of the first ProfileToken element, trimmed of surrounding
                // whitespace. A missing token, or one that resolveStreamId maps to null, leaves
                // body null.
                val token = Regex("<(?:\\w+:)?ProfileToken>\\s*([^<\\s]+)\\s*<").find(request)?.groupValues?.get(1)
                token?.let { SignalingManager.resolveStreamId(it) }?.let { streamId ->
                    "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://${OnvifServerService.nvrIp()}:8554/$streamId</tt:Uri>" +
                        "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>" +
                        "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>"
                }
            }
            else -> null
        }

        if (body != null) {
            call.respondText(soapEnvelope(body), soapContentType)
        } else {
            // GetStreamUri reaches this branch only when its token is missing or unresolved, so it
            // gets its own reason; a null action prints as "none".
            val reason = if (action == "GetStreamUri") "Unknown profile token" else "Action not supported: ${action ?: "none"}"
            call.respondText(soapEnvelope(soapFault(reason)), soapContentType, HttpStatusCode.BadRequest)
        }
    }
}
