/*
 * Wraps a list of QuestionItem values as one kotlinx-serializable object with a single items
 * field.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class SeedQuestionsRequest(val items: List<QuestionItem>)
