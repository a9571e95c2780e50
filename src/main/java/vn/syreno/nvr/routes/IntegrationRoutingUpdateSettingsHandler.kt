package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.IntegrationService

/**
 * PUT /api/integration/settings  (quản trị)
 *
 *  Body IntegrationSettingsUpdate{enabled, username, password?, box_ip, box_port}
 *  password rỗng/null = giữ mật khẩu cũ; lưu + áp dụng kết nối ngay.
 *  Trả IntegrationSettingsView (KHÔNG trả mật khẩu).
 */
internal class IntegrationRoutingUpdateSettingsHandler : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val body = try { call.receive<IntegrationSettingsUpdate>() }
            catch (e: Exception) {
                return respondError(call, "/api/integration/settings", HttpStatusCode.BadRequest, "BAD_REQUEST",
                    "Yêu cầu không hợp lệ.")
            }

            // Ràng buộc: bật tích hợp thì phải có tên đăng nhập & mật khẩu
            val current = IntegrationService.readSettings()
            // A blank or missing password keeps the stored one, so enabling succeeds without a
            // password in the body when a hash is already stored.
            val willHavePassword = !body.password.isNullOrBlank() || current.passwordHash.isNotBlank()
            if (body.enabled && (body.username.isBlank() || !willHavePassword)) {
                return respondError(call, "/api/integration/settings", HttpStatusCode.BadRequest, "BAD_REQUEST",
                    "Bật tích hợp cần có tên đăng nhập và mật khẩu.")
            }

            // Saved first, because applyBoxClient takes no arguments and is only given the new
            // settings through this save.
            IntegrationService.updateSettings(body.enabled, body.username, body.password, body.box_ip, body.box_port)
            // Áp dụng kết nối mới ngay
            IntegrationService.applyBoxClient()

            // Read back after saving so the response reflects what was stored. Only whether a
            // password exists and its length are returned, never the hash.
            val s = IntegrationService.readSettings()
            call.respond(
                IntegrationSettingsView(
                    enabled = s.enabled, username = s.username,
                    hasPassword = s.passwordHash.isNotBlank(), passwordLen = s.passwordLen,
                    box_ip = s.boxIp, box_port = s.boxPort
                )
            )
        }
    }
}
