/*
 * Tests OtaVerifier's keyring loading and signature checks, using Ed25519 keys generated fresh for
 * each run by OtaTestKit. The manifest bytes m stay fixed, and each case changes one thing: the
 * signer, the bytes, the ring, the alg field, the signature itself, or the schema. The expected
 * reject code is then compared through code().
 */
package vn.syreno.watchdog.ota

import java.io.File
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class OtaVerifierTest {
    @TempDir
    lateinit var dir: File

    private val key = OtaTestKit.newKey()
    private val other = OtaTestKit.newKey()
    private val m = OtaTestKit.manifest("NVR-X", "1.3.0")

    private fun code(r: OtaVerifier.Result) = (r as? OtaVerifier.Result.Rejected)?.code ?: "OK"

    @Test
    fun `keyring ids are the first 8 hex of the key DER SHA-256, bad and non-pub files are skipped`() {
        File(dir, "release.pub").writeText(OtaTestKit.pem(key.public))
        // Valid PEM framing around a body that is not a usable key, so loading must skip it rather
        // than fail.
        File(dir, "broken.pub").writeText("-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----\n")
        // Holds a good key, but the .pem name keeps it out of the ring.
        File(dir, "other.pem").writeText(OtaTestKit.pem(other.public))
        val ring = OtaVerifier.loadKeyring(dir)
        // The expected id is computed independently: SHA-256 of the DER public key in lower-case
        // hex, then the first 8 characters.
        val want = MessageDigest.getInstance("SHA-256").digest(key.public.encoded).joinToString("") { "%02x".format(it) }.take(8)
        assertEquals(listOf("release" to want), ring.map { it.label to it.keyId })
        // A directory that does not exist yields an empty ring, not an error.
        assertTrue(OtaVerifier.loadKeyring(File(dir, "missing")).isEmpty())
    }

    @Test
    fun `only a trusted key's signature over the exact bytes passes, the declared keyId is just a hint`() {
        // The trusted signer is placed second, so verification has to look past the first key.
        val ring = listOf(OtaVerifier.parsePublicKeyPem(OtaTestKit.pem(other.public), "other"),
            OtaVerifier.parsePublicKeyPem(OtaTestKit.pem(key.public), "release"))
        // The declared keyId "deadbeef" matches neither key, yet the check passes. The result
        // reports the ring key whose signature verified.
        val ok = OtaVerifier.verify(m, OtaTestKit.sig(m, key, keyId = "deadbeef"), ring) as OtaVerifier.Result.Ok
        assertEquals(ring[1].keyId, ok.verified.keyId)
        assertEquals("1.3.0", ok.verified.manifest.version)

        assertEquals("SIG_INVALID", code(OtaVerifier.verify(m, OtaTestKit.sig(m, OtaTestKit.newKey()), ring)))
        // Appending one space byte breaks the signature even though the JSON means the same, so
        // the bytes themselves are what is signed.
        assertEquals("SIG_INVALID", code(OtaVerifier.verify(m + ' '.code.toByte(), OtaTestKit.sig(m, key), ring)))
        assertEquals("NO_TRUSTED_KEY", code(OtaVerifier.verify(m, OtaTestKit.sig(m, key), emptyList())))
        assertEquals("SIG_ALG", code(OtaVerifier.verify(m, OtaTestKit.sig(m, key, alg = "rsa"), ring)))
        // "AAAA" decodes to 3 bytes, which can't be an Ed25519 signature of 64 bytes.
        assertEquals("SIG_MALFORMED", code(OtaVerifier.verify(m, """{"keyId":"x","alg":"ed25519","sig":"AAAA"}""".toByteArray(), ring)))
        val schema2 = """{"schema":2,"model":"NVR-X","version":"1.3.0"}""".toByteArray()
        // The signature is valid here, so the rejection comes from the schema value alone.
        assertEquals("SCHEMA_UNSUPPORTED", code(OtaVerifier.verify(schema2, OtaTestKit.sig(schema2, key), ring)))
    }
}
