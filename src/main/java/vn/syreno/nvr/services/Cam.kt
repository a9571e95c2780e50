/*
 * Immutable value record grouping a slug, a nullable chId and a mode.
 */
package vn.syreno.nvr.services

/**
 * Equality, hashCode and copy compare all three fields, so a null chId counts too.
 */
data class Cam(val slug: String, val chId: String?, val mode: String)
