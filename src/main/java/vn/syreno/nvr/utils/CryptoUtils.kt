/*
 * Encrypts and decrypts strings with AES-GCM under a 256-bit device key stored as hex text in a
 * file. initDeviceKey must run first: it loads that key or creates and saves a random one, and
 * until then encrypt and decrypt throw IllegalStateException. Each encrypted value is Base64 of a
 * fresh 12-byte IV followed by the ciphertext with its 128-bit tag, and decrypt splits these apart
 * again.
 */
package vn.syreno.nvr.utils

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    /**
     * This is a relative path, resolved against the process's working directory.
     */
    private const val KEY_FILE = "data/.device_key"
    private const val ALGORITHM = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12
    private const val TAG_LENGTH = 128
    /**
     * The key is null until initDeviceKey runs, then stays in memory for the life of the process.
     */
    private var deviceKey: ByteArray? = null

    fun initDeviceKey() {
        val keyFile = File(KEY_FILE)
        deviceKey = if (keyFile.exists()) {
            // An existing key file is reused, so values encrypted before a restart still decrypt.
            // Trimming drops a trailing newline before the hex is parsed.
            keyFile.readText().trim().hexToBytes()
        } else {
            val key = ByteArray(32)
            SecureRandom().nextBytes(key)
            keyFile.parentFile?.mkdirs()
            keyFile.writeText(key.toHex())
            key
        }
    }

    fun encrypt(plaintext: String): String {
        val key = requireKey()
        // Each call gets a new random IV, because GCM must not reuse an IV under the same key.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LENGTH, iv))
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // For a 5-byte plaintext the output is 12 IV bytes plus 5 ciphertext bytes plus 16 tag
        // bytes, 33 bytes in all, which encode to 44 Base64 characters.
        return Base64.getEncoder().encodeToString(iv + ciphertext)
    }

    fun decrypt(encoded: String): String {
        val key = requireKey()
        val data = Base64.getDecoder().decode(encoded)
        // This relies on the layout written by encrypt. If the data was altered or another key is
        // used, doFinal throws instead of returning text.
        val iv = data.copyOfRange(0, IV_LENGTH)
        val ciphertext = data.copyOfRange(IV_LENGTH, data.size)
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LENGTH, iv))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    private fun requireKey(): ByteArray =
        deviceKey ?: throw IllegalStateException("CryptoUtils not initialized — call initDeviceKey() first")

    /**
     * Each byte becomes two lowercase hex digits, so 32 key bytes give 64 characters. hexToBytes
     * reverses this by parsing pairs.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    private fun String.hexToBytes(): ByteArray =
        chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
