/*
 * Plain holder for a node id, its authorization flag and its assigned IPs; it is not serializable.
 */
package vn.syreno.nvr.gateway

data class ZtMember(
    val nodeId: String,
    val authorized: Boolean,
    val ipAssignments: List<String>,
)
