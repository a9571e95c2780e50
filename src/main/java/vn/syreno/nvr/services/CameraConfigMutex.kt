package vn.syreno.nvr.services

import kotlinx.coroutines.sync.Mutex

// Mutex dùng chung cho thao tác ghi camera config.
// Mutex này = per-JVM instance (không distributed).
object CameraConfigMutex {
    val mutex = Mutex()
}
