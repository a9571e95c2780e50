package vn.syreno.watchdog.ota

/** So sánh TrustedKey theo keyId match với sig.keyId — match được ưu tiên hơn. */
class OtaVerifierMatchingKeyFirstComparator(
    private val sigFile: OtaVerifier.SigFile,
) : Comparator<OtaVerifier.TrustedKey> {
    /**
     * Keys whose keyId equals the signature's sort first. All others tie, so a stable sort keeps
     * their order.
     */
    override fun compare(a: OtaVerifier.TrustedKey, b: OtaVerifier.TrustedKey): Int {
        val amatch = if (a.keyId == sigFile.keyId) 1 else 0
        val bmatch = if (b.keyId == sigFile.keyId) 1 else 0
        // Match = ưu tiên hơn (return negative → first) → compare bmatch với amatch (descending)
        return compareValues(bmatch, amatch)
    }
}
