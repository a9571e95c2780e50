/*
 * Checks OtaGates.evaluate one gate at a time. A baseline manifest passes, and each change of one
 * field or context value must be rejected with its own code. The state has 1.2.0 both installed
 * and as the floor. The context names model NVR-X and applier 1.0.0, with 1000 free bytes and a
 * 400-byte package.
 */
package vn.syreno.watchdog.ota

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class OtaGatesTest {
    private val state = OtaState(installedVersion = "1.2.0", floorVersion = "1.2.0")
    private val ctx = OtaGates.Context("NVR-X", "1.0.0", OtaGates.Trigger.MANUAL_UPLOAD, freeBytes = 1000, packageBytes = 400)

    /**
     * Collapses the result to the reject code, or "PASS" for any result that is not a Reject.
     */
    private fun code(m: OtaManifest, c: OtaGates.Context = ctx) =
        (OtaGates.evaluate(m, state, c) as? OtaGates.Result.Reject)?.code ?: "PASS"

    @Test
    fun `each gate rejects with its code, and a manifest that meets them all passes`() {
        val m = OtaManifest(schema = 1, model = "NVR-X", version = "1.3.0")
        assertEquals("PASS", code(m))
        assertEquals("MODEL_UNKNOWN", code(m, ctx.copy(deviceModel = "")))
        assertEquals("VERSION_INVALID", code(m.copy(version = "1.3-beta")))
        assertEquals("ALREADY_CURRENT", code(m.copy(version = "1.2")))
        assertEquals("PASS", code(m.copy(version = "1.2.0.1")))
        assertEquals("MANIFEST_EXPIRED", code(m.copy(expiresAt = Instant.now().minusSeconds(60).toString())))
        // An expiry that can't be parsed is rejected the same way as one in the past.
        assertEquals("MANIFEST_EXPIRED", code(m.copy(expiresAt = "next week")))
        assertEquals("PASS", code(m.copy(expiresAt = Instant.now().plusSeconds(60).toString())))
        // minFrom above the installed 1.2.0 fails, and one equal to it passes.
        assertEquals("MINFROM_NOT_MET", code(m.copy(minFrom = "1.2.1")))
        assertEquals("PASS", code(m.copy(minFrom = "1.2.0")))
        // 1.1 is above the context's applier version 1.0.0.
        assertEquals("APPLIER_TOO_OLD", code(m.copy(minApplier = "1.1")))
        assertEquals("DISK_INSUFFICIENT", code(m.copy(requiresFreeBytes = 1001)))
        // With 1000 bytes free, a 400-byte package passes and a 501-byte one does not.
        assertEquals("DISK_INSUFFICIENT", code(m, ctx.copy(packageBytes = 501)))
    }
}
