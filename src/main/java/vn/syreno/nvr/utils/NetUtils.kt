package vn.syreno.nvr.utils

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Network helpers shared by the cloud device handler, the integration and ONVIF services.
 */
object NetUtils {

    data class LanInfo(
        val ip: String,
        val mac: String,
        val subnetMask: String
    )

    /** LAN IPv4 address of the box, or "" when no eligible LAN interface is found. */
    fun lanIp(): String = lanInfo()?.ip ?: ""

    /**
     * Find the actual LAN interface (192.168.x / 10.x / 172.16-31.x).
     * Excludes virtual interfaces: docker, bridges, tailscale, veth, tun, tap, loopback.
     * Returns the LAN IPv4 address + MAC + actual subnet mask, or null when none.
     */
    fun lanInfo(): LanInfo? {
        return try {
            val allIfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            // Only up, non-loopback, non-virtual interfaces are considered
            val candidates = allIfaces
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                .filter { iface ->
                    val name = iface.name.lowercase()
                    // Exclude virtual/overlay interfaces by known naming patterns
                    !name.startsWith("docker") && !name.startsWith("br-") &&
                        !name.startsWith("veth") && !name.startsWith("tailscale") && !name.startsWith("tun") &&
                        !name.startsWith("tap") && name != "lo"
                }
                .filter { iface ->
                    // Accept: eth*, en*, wl* — physical Ethernet/WiFi
                    val name = iface.name.lowercase()
                    name.startsWith("eth") || name.startsWith("en") || name.startsWith("wl")
                }

            // First interface holding a private LAN IPv4 address
            val lanIface = candidates.firstOrNull { iface ->
                iface.inetAddresses.toList().any { addr ->
                    addr is Inet4Address && isPrivateLan(addr.hostAddress)
                }
            }

            if (lanIface != null) {
                val ipv4 = lanIface.inetAddresses.toList()
                    .filterIsInstance<Inet4Address>()
                    .first { isPrivateLan(it.hostAddress) }
                // Get actual prefix length → subnet mask
                val prefixLength = lanIface.interfaceAddresses
                    .firstOrNull { it.address == ipv4 }?.networkPrefixLength ?: 24
                val subnetMask = prefixLengthToSubnet(prefixLength)
                val mac = lanIface.hardwareAddress?.joinToString(":") { "%02x".format(it) } ?: ""

                LanInfo(ipv4.hostAddress, mac, subnetMask)
            } else {
                AppLogger.warn(
                    AppLogger.Module.SYSTEM, "DEVICE", "LAN_IFACE_NOT_FOUND",
                    "no eligible LAN interface"
                )
                null
            }
        } catch (e: Exception) {
            AppLogger.warn(
                AppLogger.Module.SYSTEM, "DEVICE", "LAN_IFACE_NOT_FOUND",
                e.message ?: ""
            )
            null
        }
    }

    private fun isPrivateLan(ip: String): Boolean {
        return ip.startsWith("192.168.") || ip.startsWith("10.") ||
            ip.matches(Regex("^172\\.(1[6-9]|2\\d|3[0-1])\\..*"))
    }

    private fun prefixLengthToSubnet(prefixLength: Short): String {
        val maskInt = (-1 shl (32 - prefixLength))
        return listOf(
            (maskInt ushr 24), (maskInt ushr 16 and 0xFF),
            (maskInt ushr 8 and 0xFF), (maskInt and 0xFF)
        ).joinToString(".") { it.toInt().and(0xFF).toString() }
    }
}
