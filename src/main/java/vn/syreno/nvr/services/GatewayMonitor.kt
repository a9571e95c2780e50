package vn.syreno.nvr.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import vn.syreno.nvr.gateway.GatewayConfig
import vn.syreno.nvr.utils.AppLogger

/**
 * GatewayMonitor.
 *
 * Chạy mỗi 60s khi Nebula bật hoặc có subnet quét. Phát hiện:
 *  - gateway chuyển sang `offline` → alert
 *  - gateway khôi phục online → alert recovery
 *  - `health == degraded` → alert cert sắp hết hạn
 *  - renew cert FAIL liên tiếp → alert, và báo lại khi renew thành công
 *  - HQ control plane không phản hồi / trở lại → alert
 *
 * Mỗi cảnh báo chỉ bắn một lần cho đến khi tình trạng tự phục hồi (đỡ spam).
 */
object GatewayMonitor {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private const val INTERVAL_MS = 60_000L

    // gateway id -> last health seen
    private val lastHealth = mutableMapOf<String, String>()
    // gateway id -> cảnh báo degraded đã báo chưa (tránh spam)
    private val certWarned = mutableSetOf<String>()
    // gateway id -> renew đang FAIL đã báo chưa (tránh spam)
    private val renewWarned = mutableSetOf<String>()
    private var hqWasReachable = true

    fun start() {
        if (job != null) return
        if (!GatewayConfig.nebulaEnabled && GatewayConfig.activeScanSubnet == null) return
        AppLogger.info(AppLogger.Module.SYSTEM, "GATEWAY", "MONITOR_START", "interval=60s")
        job = scope.launch {
            while (isActive) {
                try { tick() } catch (t: Throwable) {
                    AppLogger.warn(AppLogger.Module.SYSTEM, "GATEWAY", "MONITOR_ERROR", t.message ?: "")
                }
                delay(INTERVAL_MS)
            }
        }
    }

    fun stop() { job?.cancel(); job = null }

    internal suspend fun tick() {
        // HQ reachability ------------------------------------------------
        val hq = GatewayService.hqStatus()
        if (hq.configured && hq.overlay == "nebula") {
            if (!hq.reachable && hqWasReachable) {
                GatewayAlerter.alert(
                    "HQ_DOWN", "⚠️ HQ control plane KHÔNG phản hồi", "overlay=${hq.overlay}")
            } else if (hq.reachable && !hqWasReachable) {
                GatewayAlerter.alert("HQ_UP", "✅ HQ control plane đã trở lại",
                    "lighthouse=${hq.lighthouse ?: "?"}")
            }
            hqWasReachable = hq.reachable
        }

        val gws = GatewayService.listGateways()
        val liveIds = gws.map { it.id }.toSet()

        for (g in gws) {
            val prev = lastHealth[g.id]
            // offline -> cảnh báo; recovery -> báo khôi phục
            when {
                prev != null && prev != "offline" && g.health == "offline" -> {
                    GatewayAlerter.alert("GW_OFF_${g.id}", "🔴 Gateway offline: ${g.name}",
                        "ip=${g.zerotierIp ?: "?"}")
                }
                prev == "offline" && g.health != "offline" -> {
                    GatewayAlerter.alert("GW_ON_${g.id}", "🟢 Gateway online: ${g.name}",
                        "ip=${g.zerotierIp ?: "?"}")
                }
            }

            // cert sắp hết hạn
            if (g.health == "degraded" && g.id !in certWarned) {
                GatewayAlerter.alert("CERT_${g.id}", "🟠 Cert sắp hết hạn: ${g.name}",
                    "còn ${g.certDaysLeft} ngày")
                certWarned.add(g.id)
            }
            if ((g.certDaysLeft ?: Long.MAX_VALUE) > 30) certWarned.remove(g.id)

            // renew cert đang FAIL liên tiếp — cảnh báo cert có thể
            // sắp-hết-hạn/đã-hết khi signing service không ký được.
            if (g.renewFails >= 2 && g.id !in renewWarned) {
                GatewayAlerter.alert("RENEW_${g.id}", "🟠 Renew cert đang FAIL: ${g.name}",
                    "${g.renewFails} lần liên tiếp, cert còn ${g.certDaysLeft ?: "?"} ngày — kiểm tra HQ signing service")
                renewWarned.add(g.id)
            }
            if (g.renewFails == 0 && g.id in renewWarned) {
                renewWarned.remove(g.id)
                GatewayAlerter.alert("RENEW_OK_${g.id}", "🟢 Renew cert đã thành công lại: ${g.name}",
                    "cert còn ${g.certDaysLeft ?: "?"} ngày")
            }

            lastHealth[g.id] = g.health
        }
        // dọn các id không còn tồn tại
        lastHealth.keys.retainAll(liveIds)
        certWarned.retainAll(liveIds)
        renewWarned.retainAll(liveIds)
    }
}
