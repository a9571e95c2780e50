/*
 * Locates OTA storage: an incoming directory and state, status and request JSON files, all under
 * one root directory.
 */
package vn.syreno.nvr.routes

import java.io.File

internal object OtaPaths {
    /**
     * Read once when the object loads; an unset or blank OTA_DIR falls back to the relative path
     * data/ota.
     */
    val root: File = File(System.getenv("OTA_DIR")?.takeIf { it.isNotBlank() } ?: "data/ota")
    val incoming: File get() = File(root, "incoming")
    val stateFile: File get() = File(root, "state.json")
    val statusFile: File get() = File(root, "status.json")
    val requestFile: File get() = File(root, "request.json")

    fun ensureDirs() {
        root.mkdirs()
        incoming.mkdirs()
    }
}
