/*
 * Holds one ICE server entry: its URLs plus an optional username and credential.
 */
package vn.syreno.nvr.cloud

data class IceServer(val urls: List<String>, val username: String?, val credential: String?)
