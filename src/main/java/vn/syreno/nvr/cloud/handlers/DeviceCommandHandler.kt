/*
 * Answers device-information commands by mapping a function name to a builder that returns a JSON
 * object with status, message, error_code and data fields. handle chooses the builder, and most
 * builders pass their payload through wrapData, while getUserManagement builds the same four-field
 * shape itself. The ethernet and wifi responses look up the LAN address through getLanInfo and
 * derive a gateway from it with guessGateway. The other values are literals or come from
 * DeviceConstants and SignalingManager.deviceSerial. No state is kept between calls, so the
 * functions can be called in any order.
 */
package vn.syreno.nvr.cloud.handlers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import vn.syreno.nvr.cloud.CommandDispatcher
import vn.syreno.nvr.cloud.DeviceConstants
import vn.syreno.nvr.cloud.SignalingManager
import vn.syreno.nvr.utils.AppLogger
import vn.syreno.nvr.utils.NetUtils

/**
 * Handles device information (technical) category commands from AIVIEW Cloud.
 *
 * Each function returns a complete wrapped JSON response:
 * `{ "status": true, "message": "...", "error_code": "...", "data": ... }`
 */
object DeviceCommandHandler {

    /**
     * Matching is exact and case-sensitive, and any other name returns the E0008 error response
     * from CommandDispatcher instead of throwing. No branch reads the data argument.
     */
    fun handle(func: String, data: JsonObject): JsonObject = when (func) {
        "get_information" -> getInformation()
        "get_time" -> getTime()
        "get_ethernet" -> getEthernet()
        "get_wifi" -> getWifi()
        "get_user_management" -> getUserManagement()
        "post_reboot" -> postReboot()
        "get_storages" -> getStorages()
        else -> CommandDispatcher.errorResponse("E0008", "Function not supported: $func")
    }

    private fun getInformation(): JsonObject {
        return wrapData(
            "get.base_info.success",
            "I3000",
            buildJsonObject {
                put("firmware_version", "1.0.3.2")
                put("manufacturer", "Bkav")
                put("model", "NVR")
                put("number_of_channel", DeviceConstants.NUMBER_OF_CHANNEL)
                put("product_number", "NVR-01")
                // The serial is read from SignalingManager on each call, so the response carries
                // whatever serial is set when the command arrives.
                put("serial_number", SignalingManager.deviceSerial)
                put("web_version", "1.0.0")
            }
        )
    }

    private fun getTime(): JsonObject {
        // A new formatter is built on every call because SimpleDateFormat holds mutable state. The
        // pattern ends in a literal Z rather than a zone token, so the zone has to be set to UTC
        // for that suffix to be accurate.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

        return wrapData(
            "get.datetime.success",
            "I3000",
            buildJsonObject {
                put("datetime", now)
                put("mode", "Auto")
                putJsonArray("mode_list") { add("Auto"); add("Manual") }
                put("ntpServerAddress", "time.google.com")
                // This label is fixed and has no link to the UTC datetime above. The list offers
                // only this one choice.
                put("timezone", "(GMT+7:00) Bangkok, Hanoi, Jakarta")
                putJsonArray("timezone_list") { add("(GMT+7:00) Bangkok, Hanoi, Jakarta") }
            }
        )
    }

    private fun getEthernet(): JsonObject {
        // The lookup happens once here, so the gateway, IP address, MAC and subnet mask below all
        // come from the same result.
        val lanInfo = getLanInfo()
        return wrapData(
            "get.ip.success",
            "I3000",
            buildJsonObject {
                putJsonObject("ipv4") {
                    put("dns1", "8.8.8.8")
                    put("dns2", "8.8.4.4")
                    put("gateway", guessGateway(lanInfo.ip))
                    put("hostname", "nvr-aiview")
                    put("ip_address", lanInfo.ip)
                    put("mac_address", lanInfo.mac)
                    put("subnet_mask", lanInfo.subnetMask)
                }
                putJsonObject("ipv6") {
                    // IPv6 is reported with empty fields and use set to false.
                    put("ip_address", "")
                    put("ip_type", "")
                    put("prefix", "")
                    put("use", false)
                }
                put("mode", "DHCP")
                putJsonArray("mode_list") { add("DHCP"); add("Static") }
            }
        )
    }

    private fun getWifi(): JsonObject {
        val lanInfo = getLanInfo()
        // WiFi is reported as disabled; only the response structure is filled in
        return wrapData(
            "get.wifi.success",
            "I3000",
            buildJsonObject {
                put("enable", false)
                put("ssid", "")
                put("password", "")
                put("security", "WPA2")
                putJsonObject("ipv4") {
                    put("ip", lanInfo.ip)
                    // The netmask is fixed here, unlike the ethernet response, which sends the
                    // subnet mask from the lookup.
                    put("netmask", "255.255.255.0")
                    put("gateway", guessGateway(lanInfo.ip))
                    put("dns1", "8.8.8.8")
                    put("dns2", "8.8.4.4")
                }
                put("mode", "DHCP")
                putJsonArray("mode_list") { add("DHCP"); add("Static") }
                put("signal_strength", 0)
            }
        )
    }

    private fun getUserManagement(): JsonObject {
        // The user list is one fixed entry. data is an array here, and wrapData only accepts a
        // JsonObject, so the response is built by hand with the same four fields.
        val users = buildJsonArray {
            addJsonObject {
                put("user_name", "admin")
                put("role", "Administrator")
            }
        }
        return buildJsonObject {
            put("status", true)
            put("message", "get.user_manage.success")
            put("error_code", "I3000")
            put("data", users)
        }
    }

    private fun postReboot(): JsonObject {
        // STUB — does not actually reboot.
        AppLogger.warn(
            AppLogger.Module.SYSTEM, "CLOUD", "REBOOT_REQUESTED",
            "stub — not executing"
        )
        // error_code is empty here rather than I3000, and the nested data object has its own
        // status field, which is also empty.
        return wrapData("post.reboot.success", "", buildJsonObject { put("status", "") })
    }

    private fun getStorages(): JsonObject {
        // error_code is empty, as in postReboot. The storage and memory figures come from
        // DeviceConstants and do not change between calls.
        return wrapData(
            "get.storages.success",
            "",
            buildJsonObject {
                putJsonArray("storages") {
                    addJsonObject {
                        put("name", "Main Storage")
                        put("diskState", "active")
                        put("totalSpace", DeviceConstants.PLACEHOLDER_STORAGE_TOTAL_MB)
                        put("freeSpace", DeviceConstants.PLACEHOLDER_STORAGE_FREE_MB)
                        put("usedSpace", DeviceConstants.PLACEHOLDER_STORAGE_USED_MB)
                        put("systemPartition", false)
                        put("type", "disk")
                    }
                }
                putJsonObject("memory") {
                    put("total", DeviceConstants.PLACEHOLDER_MEMORY_TOTAL_MB)
                    put("free", DeviceConstants.PLACEHOLDER_MEMORY_FREE_MB)
                    put("used", DeviceConstants.PLACEHOLDER_MEMORY_USED_MB)
                }
            }
        )
    }

    /** LAN IPv4 + MAC + subnet mask via NetUtils; "0.0.0.0" placeholders when no LAN interface is found. */
    private fun getLanInfo(): NetUtils.LanInfo =
        NetUtils.lanInfo() ?: NetUtils.LanInfo("0.0.0.0", "", "255.255.255.0")

    /** Assumes the gateway is host .1 of the address's /24; falls back to 192.168.1.1. */
    private fun guessGateway(ip: String): String {
        val parts = ip.split(".")
        // Only the part count is checked, not whether the parts are numbers. Any input that does
        // not have exactly four parts, such as an IPv6 address, gets 192.168.1.1.
        return if (parts.size == 4) "${parts[0]}.${parts[1]}.${parts[2]}.1" else "192.168.1.1"
    }

    /**
     * Every builder except getUserManagement uses this wrapper. status is always true here, so an
     * unsupported function is the only failure reported, through handle's else branch.
     */
    private fun wrapData(message: String, errorCode: String, inner: JsonObject): JsonObject {
        return buildJsonObject {
            put("status", true)
            put("message", message)
            put("error_code", errorCode)
            put("data", inner)
        }
    }
}
