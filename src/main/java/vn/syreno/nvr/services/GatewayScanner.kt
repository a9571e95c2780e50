package vn.syreno.nvr.services

import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import vn.syreno.nvr.gateway.EdgeAgentClient
import vn.syreno.nvr.gateway.GatewayConfig
import vn.syreno.nvr.utils.AppLogger

/**
 * GatewayScanner — khi config cho phép, quét dải IP overlay/VPN của mình để tìm edge-agent.
 *
 * Cơ chế:
 *  - Lấy subnet từ `GatewayConfig.activeScanSubnet`.
 *  - Mỗi chu kỳ (`GatewayConfig.scanIntervalSec`) probe song song
 *    health lên từng IP trong dải với timeout ngắn (~1.5s), giới hạn 32 đồng thời.
 *  - IP trả lời status "ok" → upsert qua `GatewayService.upsertFromHealth`.
 *  - Logs scan summary mỗi chu kỳ.
 */
object GatewayScanner {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private const val MAX_CONCURRENCY = 32

    fun start() {
        val subnet = GatewayConfig.activeScanSubnet
        if (subnet == null) {
            AppLogger.info(AppLogger.Module.SYSTEM, "GATEWAY", "SCAN_DISABLED",
                "no scan subnet (ZT_SCAN_SUBNET / NEBULA_OVERLAY_SUBNET)")
            return
        }
        if (job != null) return
        AppLogger.info(AppLogger.Module.SYSTEM, "GATEWAY", "SCAN_START",
            "subnet=$subnet interval=${GatewayConfig.scanIntervalSec}s")
        job = scope.launch {
            while (isActive) {
                runCatching { scanNow() }.onFailure {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", "SCAN_ERROR", it.message ?: "")
                }
                delay(GatewayConfig.scanIntervalSec * 1000L)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Một vòng quét, trả về số gateway tìm thấy. */
    suspend fun scanNow(): Int = coroutineScope {
        val subnet = GatewayConfig.activeScanSubnet ?: return@coroutineScope 0
        val token = GatewayConfig.token
        val port = GatewayConfig.agentPort
        val hosts = expandCidr(subnet)
        val sem = Semaphore(MAX_CONCURRENCY)
        var found = 0
        val jobs = hosts.map { ip ->
            async {
                sem.withPermit {
                    val h = EdgeAgentClient.health(
                        ip = ip, port = port, token = token, timeoutMs = 1500L, quiet = true
                    )
                    if (h != null && h.status == "ok") {
                        GatewayService.upsertFromHealth(ip, h)
                        synchronized(this@GatewayScanner) { found++ }
                    }
                }
            }
        }
        jobs.awaitAll()
        AppLogger.info(AppLogger.Module.SYSTEM, "GATEWAY", "SCAN_DONE",
            "subnet=$subnet hosts=${hosts.size} found=$found")
        found
    }

    /**
     * Expand `100.64.0.0/24` thành các host IP (bỏ network + broadcast).
     * Hỗ trợ prefix /20‒/32 (không hỗ trợ /19 trở xuống).
     */
    fun expandCidr(cidr: String): List<String> {
        return try {
            val (base, prefixStr) = cidr.split("/")
            val prefix = prefixStr.toInt()
            if (prefix < 20 || prefix > 32) return emptyList()
            val parts = InetAddress.getByName(base).address.fold(0) { acc, b ->
                (acc shl 8) or (b.toInt() and 0xFF)
            }
            val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix))
            val network = parts and mask
            val total = 1L shl (32 - prefix)
            // bỏ network (i=0) và broadcast (i=total-1)
            val out = ArrayList<String>()
            for (i in 1L until (total - 1L)) {
                val ip = (network + i.toInt())
                out.add(
                    listOf(
                        (ip ushr 24) and 0xFF,
                        (ip ushr 16) and 0xFF,
                        (ip ushr 8) and 0xFF,
                        ip and 0xFF
                    ).joinToString(".")
                )
            }
            out
        } catch (e: Exception) {
            AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", "CIDR_PARSE_FAIL", "$cidr: ${e.message}")
            emptyList()
        }
    }
}
