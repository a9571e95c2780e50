/*
 * Serializable wrapper returning a list of QuestionDto entries.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class QuestionsResponse(val questions: List<QuestionDto>)
