package vn.syreno.watchdog.modules

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Lớp mỏng bọc Docker CLI qua ProcessBuilder (như ota/DockerCli) cho các module giám sát.
 */
class DockerApi {
    private fun run(vararg cmd: String): String? {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        var out = ""
        val reader = thread(isDaemon = true) { out = p.inputStream.bufferedReader().readText() }   // đọc song song để timeout còn tác dụng
        if (!p.waitFor(600, TimeUnit.SECONDS)) { p.destroyForcibly(); return null }
        reader.join(5000)
        return if (p.exitValue() == 0) out.trim() else null
    }

    private fun docker(vararg args: String): String? = try { run("docker", *args) } catch (e: Exception) { null }

    /** Trạng thái container (.State.Status: running, exited, ...); "unknown" nếu không đọc được. */
    fun getContainerState(name: String): String = docker("inspect", "-f", "{{.State.Status}}", name) ?: "unknown"

    fun restartContainer(name: String): Boolean = docker("restart", name) != null

    fun startContainer(name: String): Boolean = docker("start", name) != null

    fun getContainerImageId(name: String): String? = docker("inspect", "-f", "{{.Image}}", name)?.ifBlank { null }

    fun pullImage(image: String): Boolean = docker("pull", image) != null

    fun getLocalImageId(image: String): String? = docker("image", "inspect", "-f", "{{.Id}}", image)?.ifBlank { null }

    fun getImageLabel(image: String, label: String): String? =
        docker("image", "inspect", "-f", "{{index .Config.Labels \"$label\"}}", image)
            ?.takeIf { it.isNotBlank() && it != "<no value>" }

    fun removeImage(id: String): Boolean = docker("rmi", id) != null

    /** Chạy argv như truyền vào (gồm cả "docker"); ném lỗi khi exit code khác 0. */
    fun exec(cmd: Array<String>) {
        run(*cmd) ?: throw IllegalStateException("Command failed: ${cmd.joinToString(" ")}")
    }

    /** Các file thường trong [dir] (đệ quy), cũ nhất trước. */
    fun listOldest(dir: String): List<File> =
        File(dir).walkTopDown().filter { it.isFile }.sortedBy { it.lastModified() }.toList()
}
