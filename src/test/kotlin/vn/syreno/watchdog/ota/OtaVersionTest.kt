/*
 * Checks OtaVersion.parseOrNull and the ordering and equality of parsed versions.
 */
package vn.syreno.watchdog.ota

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OtaVersionTest {
    private fun v(s: String) = OtaVersion.parseOrNull(s)!!

    @Test
    fun `versions order by number per segment, missing segments count as zero, and only digits parse`() {
        // Segments compare as numbers, so 1.9 < 1.10 and 1.2.9 < 1.2.10.
        val sorted = listOf("1.10", "2.0", "1.2.10", "1.9", "1.2.9", "1.99.99", "1.2.1").map(::v).sorted().map { it.raw }
        assertEquals(listOf("1.2.1", "1.2.9", "1.2.10", "1.9", "1.10", "1.99.99", "2.0"), sorted)
        // Equality and hashCode agree for zero-padded forms, so such versions are safe as keys.
        assertEquals(v("1.2"), v("1.2.0"))
        assertEquals(v("1.2").hashCode(), v("1.2.0").hashCode())
        // The last two cases show that nine segments and an 11-digit number are both rejected.
        for (bad in listOf("", " ", "1..2", "1.2.", "v1.2", "1.2-rc1", "1.x", "1.2.3.4.5.6.7.8.9", "99999999999"))
            assertNull(OtaVersion.parseOrNull(bad), bad)
    }
}
