/*
 * Serializable question with required id and text; unlike its siblings, it is public.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class QuestionDto(val id: String, val text: String)
