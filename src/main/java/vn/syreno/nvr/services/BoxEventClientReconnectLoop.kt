package vn.syreno.nvr.services

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import vn.syreno.nvr.utils.AppLogger

// Outer retry loop: kết nối lại sau mỗi lần mất kết nối, delay cố định 10s.
internal class BoxEventClientReconnectLoop(
    private val ip: String,
    private val port: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The loop ends only when the given scope is cancelled. A normal return from connect is
        // treated like a disconnect.
        while (scope.isActive) {
            try {
                BoxEventClient.connect(ip, port)
            } catch (e: CancellationException) {
                throw e // re-throw để coroutine cancellation hoạt động đúng (không swallow cancel signal)
            } catch (e: Exception) {
                // Catch để giữ loop sống khi disconnect bất ngờ — không để coroutine die vĩnh viễn.
                AppLogger.warn(AppLogger.Module.SYSTEM, "BOX_WS", "DISCONNECTED", "${e::class.java.simpleName}: ${e.message} — retry in 10s")
            }
            // The wait follows both a clean return and a failure, so attempts are at least 10 s
            // apart. Because delay is cancellable, cancellation also ends the loop here.
            delay(10_000L)
        }
    }
}
