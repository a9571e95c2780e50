package vn.syreno.watchdog.modules

import java.io.File
import vn.syreno.watchdog.ota.DockerCli

/**
 * Lớp mỏng bọc Docker CLI (qua ota/DockerCli) cho các module giám sát.
 */
class DockerApi {
    private val cli = DockerCli()

    /**
     * Any failure or non-zero exit gives null, so callers see failure only as null or false. Each
     * command may run for up to 600 seconds.
     */
    private fun run(vararg cmd: String): String? = cli.exec(arrayOf(*cmd), timeoutSec = 600).let { if (it.ok) it.out else null }

    private fun docker(vararg args: String): String? = run("docker", *args)

    /** Trạng thái container (.State.Status: running, exited, ...); "unknown" nếu không đọc được. */
    fun getContainerState(name: String): String = docker("inspect", "-f", "{{.State.Status}}", name) ?: "unknown"

    fun restartContainer(name: String): Boolean = docker("restart", name) != null

    fun startContainer(name: String): Boolean = docker("start", name) != null

    fun getContainerImageId(name: String): String? = docker("inspect", "-f", "{{.Image}}", name)?.ifBlank { null }

    fun pullImage(image: String): Boolean = docker("pull", image) != null

    fun getLocalImageId(image: String): String? = docker("image", "inspect", "-f", "{{.Id}}", image)?.ifBlank { null }

    /**
     * Docker prints "<no value>" for a label key the image lacks, so that becomes null, as a blank
     * value does.
     */
    fun getImageLabel(image: String, label: String): String? =
        docker("image", "inspect", "-f", "{{index .Config.Labels \"$label\"}}", image)
            ?.takeIf { it.isNotBlank() && it != "<no value>" }

    fun removeImage(id: String): Boolean = docker("rmi", id) != null

    /** Chạy argv như truyền vào (gồm cả "docker"); ném lỗi khi exit code khác 0. */
    fun exec(cmd: Array<String>) {
        // The argv is passed on unchanged, so it must start with the program name itself.
        run(*cmd) ?: throw IllegalStateException("Command failed: ${cmd.joinToString(" ")}")
    }

    /** Các file thường trong [dir] (đệ quy), cũ nhất trước. */
    fun listOldest(dir: String): List<File> =
        File(dir).walkTopDown().filter { it.isFile }.sortedBy { it.lastModified() }.toList()
}
