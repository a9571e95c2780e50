/*
 * Serializable security status; recoveryCreatedAt may be null, and questions lists QuestionDto
 * entries.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class SecurityStatusResponse(
    val recoveryConfigured: Boolean,
    val recoveryCreatedAt: Long?,
    val questionsConfigured: Boolean,
    val questions: List<QuestionDto>
)
