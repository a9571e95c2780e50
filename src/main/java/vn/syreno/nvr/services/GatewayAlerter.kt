package vn.syreno.nvr.services

import vn.syreno.nvr.utils.AppLogger

/**
 * GatewayAlerter — ghi cảnh báo gateway/HQ do GatewayMonitor phát hiện.
 *
 * [key] là loại cảnh báo (HQ_DOWN, HQ_UP, GW_OFF_<id>, GW_ON_<id>, CERT_<id>,
 * RENEW_<id>, RENEW_OK_<id>); ghi qua AppLogger dưới Module.GATEWAY.
 */
object GatewayAlerter {

    fun alert(key: String, title: String, detail: String) {
        AppLogger.warn(AppLogger.Module.GATEWAY, "GATEWAY", key, "$title | $detail")
    }
}
