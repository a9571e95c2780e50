/*
 * Serializable lock status: setup state plus whether recovery and questions are configured.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class LockStatusResponse(
    val isSetup: Boolean,
    val recoveryConfigured: Boolean,
    val questionsConfigured: Boolean
)
