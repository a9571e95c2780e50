package vn.syreno.nvr.cloud

/** Connection state for the Cloud relay */
enum class CloudConnectionState {
    DISABLED,
    CONNECTING,
    CONNECTED,
    ERROR
}
