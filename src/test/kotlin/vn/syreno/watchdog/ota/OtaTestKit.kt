package vn.syreno.watchdog.ota

import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import com.sun.net.httpserver.HttpServer

/** Ed25519 keys, signed manifests and packages made the way the watchdog's verifier reads them; nothing uses the vendor's keys. */
object OtaTestKit {
    /**
     * A fresh pair on each call, so two calls never share a key.
     */
    fun newKey(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /**
     * PEM of the X.509 DER encoding. The MIME encoder wraps the Base64 at 76 characters with CRLF.
     */
    fun pem(k: PublicKey): String =
        "-----BEGIN PUBLIC KEY-----\n${Base64.getMimeEncoder().encodeToString(k.encoded)}\n-----END PUBLIC KEY-----\n"

    /**
     * extra is spliced in before the closing brace, so it must begin with a comma.
     */
    fun manifest(model: String, version: String, extra: String = ""): ByteArray =
        """{"schema":1,"model":"$model","version":"$version"$extra}""".toByteArray()

    /** manifest.json.sig: {"keyId","alg","sig"} over the exact manifest bytes. */
    fun sig(manifest: ByteArray, key: KeyPair, keyId: String = OtaVerifier.keyIdOf(key.public.encoded), alg: String = "ed25519"): ByteArray {
        val raw = Signature.getInstance("Ed25519").run { initSign(key.private); update(manifest); sign() }
        return """{"keyId":"$keyId","alg":"$alg","sig":"${Base64.getEncoder().encodeToString(raw)}"}""".toByteArray()
    }

    /**
     * A ustar .tar.gz package in [dir]: manifest.json, its .sig, images/nvr-wrapper.tar (a `docker save`
     * tar tagged nvr-wrapper:<version>, installed as the stable tag) and files/VERSION, each sha256-listed.
     * [tamper] changes files/VERSION after signing.
     */
    fun pkg(dir: File, name: String, model: String, version: String, key: KeyPair, tamper: Boolean = false): File {
        // The work folder is the name before its first dot ("p.tar.gz" gives "p"), wiped first so
        // stale files from a rebuild don't end up in the archive.
        val root = File(dir, name.substringBefore('.')).apply { deleteRecursively(); mkdirs() }
        File(root, "img").mkdirs()
        // The image tar holds only a docker-save manifest.json with its RepoTags.
        File(root, "img/manifest.json").writeText("""[{"RepoTags":["nvr-wrapper:$version"]}]""")
        File(root, "images").mkdirs()
        tar(File(root, "img"), "-cf", File(root, "images/nvr-wrapper.tar"), "manifest.json")
        File(root, "files").mkdirs()
        File(root, "files/VERSION").writeText(version)
        val m = manifest(model, version,
            ""","images":[{"name":"nvr-wrapper","path":"images/nvr-wrapper.tar",""" +
                """"sha256":"${OtaVerifier.sha256Hex(File(root, "images/nvr-wrapper.tar"))}","tag":"nvr-wrapper:latest"}],""" +
                """"files":[{"path":"VERSION","sha256":"${OtaVerifier.sha256Hex(File(root, "files/VERSION"))}"}]""")
        File(root, "manifest.json").writeBytes(m)
        File(root, "manifest.json.sig").writeBytes(sig(m, key))
        if (tamper) File(root, "files/VERSION").appendText("-tampered")
        // Entries are relative to root so archive paths match the paths in the manifest.
        return File(dir, name).also { tar(root, "-czf", it, "manifest.json", "manifest.json.sig", "images", "files") }
    }

    private fun tar(dir: File, mode: String, out: File, vararg entries: String) {
        // Uses the system tar. inheritIO puts its errors in the test output, and a non-zero exit
        // fails the test.
        val p = ProcessBuilder("tar", "--format=ustar", mode, out.absolutePath, *entries).directory(dir).inheritIO().start()
        check(p.waitFor() == 0) { "tar failed" }
    }

    /** The OTA server: a plain static file server for [dir] on loopback; [hits] records the paths asked for. */
    fun fileServer(dir: File, hits: MutableList<String>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                hits += ex.requestURI.path
                // Request paths resolve under dir. A missing file gives 404 with no body, since -1
                // means no response body.
                val f = File(dir, ex.requestURI.path.trimStart('/'))
                val body = if (f.isFile) f.readBytes() else ByteArray(0)
                ex.sendResponseHeaders(if (f.isFile) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
}
