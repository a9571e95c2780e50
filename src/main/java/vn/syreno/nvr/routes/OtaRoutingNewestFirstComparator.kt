/*
 * Orders files by last-modified time so the most recently modified comes first.
 */
package vn.syreno.nvr.routes

import java.io.File

import kotlin.comparisons.compareValues

/** Newest file first. */
class OtaRoutingNewestFirstComparator : Comparator<File> {
    /**
     * Passing b before a reverses the order, so larger timestamps sort earlier.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
