package vn.syreno.nvr.services

/** Trả về cho caller biết đã apply xong. */
data class AppliedCamera(
    val slug: String,
    val channelId: String,
    val rtspUrl: String,
    val mainToken: String,
    val subToken: String,
    val frigateRestarted: Boolean,
)
