/*
 * Serializable request pairing a pattern with question-answer items.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class SetQuestionsRequest(
    val pattern: String,
    val items: List<QuestionItem>
)
