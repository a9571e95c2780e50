package vn.syreno.watchdog.ota

import java.io.File

/**
 * Path layout cho OTA. `projectDir` là root của repo (`PROJECT_DIR` env hoặc
 * đường dẫn dev mặc định).
 */
class OtaLayout(val projectDir: File) {
    val root: File = File(projectDir, "data/ota")

    val incoming: File = File(root, "incoming")
    val staged: File = File(root, "staged")
    val rollback: File = File(root, "rollback")

    val stateFile: File = File(root, "state.json")
    val statusFile: File = File(root, "status.json")
    val requestFile: File = File(root, "request.json")
    val triggerFile: File = File(root, "trigger")
    val lockFile: File = File(root, "lock")

    fun ensureDirs() {
        listOf(root, incoming, staged, rollback, File(rollback, "files")).forEach { it.mkdirs() }
    }

    companion object {
        /**
         * Trust dir mặc định cho keyring OTA.
         */
        val DEFAULT_KEYRING_DIR: File = File("/opt/nvr/keys/ota-trust.d")

        fun fromEnv(): OtaLayout {
            val raw = System.getenv("PROJECT_DIR") ?: "/home/devuser/Documents/my-nvr"
            return OtaLayout(File(raw.ifBlank { "/home/devuser/Documents/my-nvr" }))
        }

        /**
         * Allowlist đường dẫn overlay. Prefix kết thúc bằng `/` khớp mọi file bên trong
         * thư mục đó; các mục còn lại phải khớp chính xác.
         */
        private val ALLOWED_OVERLAY_PREFIXES = listOf(
            "docker-compose.yml", "docker-compose.offline.yml",
            "VERSION", "nginx/", "config/", "mosquitto/config/", "scripts/", "data/dc-bridge"
        )

        fun isAllowedOverlayPath(raw: String, projectDir: File): Boolean {
            val p = raw.trim()
            if (p.isEmpty()) return false
            if (p.startsWith("/")) return false
            if (p.contains("\\")) return false
            if (p.contains('\u0000')) return false
            // Chặn thành phần `..` trước khi resolve đường dẫn.
            if (p.split('/').any { it == ".." }) return false
            val target = File(projectDir, p).canonicalFile
            val base = projectDir.canonicalFile
            // canonical phải CÒN-trong-projectDir, nếu không thì prefix-check vô nghĩa
            if (!target.path.startsWith(base.path + File.separator)) return false
            val rel = target.path.removePrefix(base.path + File.separator)
            return ALLOWED_OVERLAY_PREFIXES.any { pre ->
                if (pre.endsWith("/")) rel.startsWith(pre) else rel == pre
            }
        }
    }
}
