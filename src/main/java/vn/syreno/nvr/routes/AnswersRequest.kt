/*
 * Kotlinx-serializable request body holding an ordered list of answer strings.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class AnswersRequest(
    val answers: List<String>
)
