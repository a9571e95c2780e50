/*
 * Serializable pair of a question id and its answer.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class QuestionItem(val questionId: String, val answer: String)
