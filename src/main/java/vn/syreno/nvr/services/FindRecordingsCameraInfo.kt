/*
 * Holds a camera's slug and main token as one immutable value.
 */
package vn.syreno.nvr.services

data class CameraInfo(val slug: String, val mainToken: String)
