/*
 * Settings for one container; every field has a default, so an instance can be built with no
 * arguments.
 */
package vn.syreno.watchdog.model

data class ContainerConfig(
    val name: String = "",
    val image: String = "",
    val health_endpoint: String = "",
    val managed: Boolean = false
)
