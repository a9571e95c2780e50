/*
 * Orders File objects by bare file name, compared case-sensitively as strings.
 */
package vn.syreno.nvr.services

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders files by name
class PlaybackServiceFileNameComparator : Comparator<File> {
    /**
     * Only names are compared, so same-named files in different folders tie.
     */
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
