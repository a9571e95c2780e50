package vn.syreno.watchdog.ota

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * Lớp mỏng bọc Docker CLI qua ProcessBuilder.
 */
class DockerCli {
    private val log = LoggerFactory.getLogger("DockerCli")

    internal data class Exec(val code: Int, val out: String, val err: String) {
        val ok get() = code == 0
    }

    internal fun exec(cmd: Array<String>, timeoutSec: Long = 900, env: Map<String, String> = emptyMap()): Exec {
        return try {
            val pb = ProcessBuilder(*cmd)
            // Adds to the inherited environment rather than replacing it, so PATH stays and the
            // given keys override.
            if (env.isNotEmpty()) pb.environment().putAll(env)
            val p = pb.start()
            // Đọc stdout/stderr song song (luồng riêng) trong khi chờ, để pipe không đầy làm
            // tiến trình con bị block khi ghi.
            val outSb = StringBuilder(); val errSb = StringBuilder()
            val outT = Thread { p.inputStream.bufferedReader().forEachLine { outSb.append(it).append('\n') } }
            val errT = Thread { p.errorStream.bufferedReader().forEachLine { errSb.append(it).append('\n') } }
            outT.start(); errT.start()
            val finished = p.waitFor(timeoutSec, TimeUnit.SECONDS)
            if (!finished) {
                p.destroyForcibly(); outT.join(2000); errT.join(2000)
                // On timeout the process is killed and readers get only 2 s, so output may be
                // partial. The code is -1 and ok is false.
                return Exec(-1, outSb.toString(), "timeout sau ${timeoutSec}s")
            }
            outT.join(5000); errT.join(5000)
            Exec(p.exitValue(), outSb.toString().trim(), errSb.toString().trim())
        } catch (e: Exception) {
            // Any launch or I/O error, such as docker missing from PATH, becomes code -1 instead
            // of a throw, so callers only need to check ok.
            Exec(-1, "", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Id image [tag]. null nếu tag chưa có. */
    fun imageId(tag: String): String? {
        val r = exec(arrayOf("docker", "image", "inspect", "-f", "{{.Id}}", tag), timeoutSec = 30)
        // Blank output is treated the same as a missing tag.
        return if (r.ok) r.out.trim().ifEmpty { null } else null
    }

    /** Gắn tag [source] (id hoặc tag) thành [target]. false nếu docker lỗi. */
    fun tag(source: String, target: String): Boolean {
        val r = exec(arrayOf("docker", "tag", source, target), timeoutSec = 60)
        if (!r.ok) log.error("TAG_FAIL $source → $target: ${r.err}")
        return r.ok
    }

    /**
     * `docker load -i <file>` → trả TÊN IMAGE GỐC load được, vd "ghcr.io/x:sha-abc"
     * (từ dòng "Loaded image: …" của docker). null nếu load lỗi hoặc không đọc được tên image.
     */
    fun load(file: File): String? {
        if (!file.isFile) { log.error("LOAD_FAIL không thấy ${file.absolutePath}"); return null }
        // Integer division, so files under 1 MiB log as 0MB.
        val mb = file.length() / (1024 * 1024)
        val t0 = System.currentTimeMillis()
        val r = exec(arrayOf("docker", "load", "-i", file.absolutePath), timeoutSec = 1800)
        val ms = System.currentTimeMillis() - t0
        if (!r.ok) {
            log.error("LOAD_FAIL ${file.name} (${mb}MB) sau ${ms}ms: ${r.err.take(500)}")
            return null
        }
        // `docker load` in "Loaded image: <ref>" (hoặc "Loaded image ID:" nếu tarball không có tag).
        val loaded = r.out.lineSequence()
            .mapNotNull {
                when {
                    it.startsWith("Loaded image: ") -> it.removePrefix("Loaded image: ").trim()
                    it.startsWith("Loaded image ID: ") -> it.removePrefix("Loaded image ID: ").trim()
                    else -> null
                }
            }.lastOrNull()
        if (loaded == null) {
            log.error("LOAD_NO_TAG docker load xong nhưng không đọc được tên image từ output: ${r.out.take(300)}")
            return null
        }
        log.info("LOAD_OK ${file.name} (${mb}MB) → $loaded ttl=${ms}ms")
        return loaded
    }

    /**
     * Kéo image bằng `docker pull` trong một DOCKER_CONFIG TẠM RỖNG — anonymous, không đọc
     * ~/.docker/config.json.
     */
    fun pullAnonymous(ref: String): Boolean {
        val emptyCfg = Files.createTempDirectory("docker-anon").toFile()
        return try {
            val t0 = System.currentTimeMillis()
            val r = exec(arrayOf("docker", "pull", ref), timeoutSec = 3600,
                env = mapOf("DOCKER_CONFIG" to emptyCfg.absolutePath))
            val ms = System.currentTimeMillis() - t0
            if (!r.ok) { log.error("PULL_FAIL $ref sau ${ms}ms: ${r.err.take(500)}"); false }
            else { log.info("PULL_OK $ref ttl=${ms}ms (anonymous, DOCKER_CONFIG rỗng)"); true }
        } finally {
            // Runs on failure too, so no empty config directory is left behind.
            emptyCfg.deleteRecursively()
        }
    }

    /**
     * Đọc file VERSION nằm sẵn trong image [tag]. null nếu không đọc được hoặc nội dung
     * không giống một phiên bản (rỗng, dài từ 32 ký tự, nhiều dòng).
     */
    fun bakedAppVersion(tag: String): String? {
        val r = exec(arrayOf("docker", "run", "--rm", "--entrypoint", "sh", tag, "-c",
            "cat /app/VERSION 2>/dev/null || cat VERSION 2>/dev/null"), timeoutSec = 60)
        if (!r.ok) {
            log.warn("BAKED_VERSION_FAIL không đọc được VERSION trong $tag: ${r.err.take(200)}")
            return null
        }
        // Rejects empty, multi-line or 32+ character output. For example, "1.4.2\n" trims to
        // "1.4.2" and is accepted, while a 32-character string is not.
        return r.out.trim().takeIf { it.isNotEmpty() && it.length < 32 && it.none { c -> c == '\n' } }
    }

    /** `docker rmi -f` [idOrTag]; true nếu thành công. */
    fun removeImage(idOrTag: String): Boolean =
        exec(arrayOf("docker", "rmi", "-f", idOrTag), timeoutSec = 120).ok

}
