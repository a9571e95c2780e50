package vn.syreno.watchdog.ota

import java.io.File

/** So sánh file theo tên (sort filenames lexicographic). */
class OtaVerifierKeyFileNameComparator : Comparator<File> {
    /**
     * Only the base name is compared, so files with the same name in different folders tie.
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
