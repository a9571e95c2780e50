package vn.syreno.nvr.services

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders pairs by their Long first component
class PlaybackServiceSegmentStartComparator : Comparator<Pair<Long, File>> {
    /**
     * Ascending by start. Equal starts keep their order under a stable sort.
     */
    override fun compare(a: Pair<Long, File>, b: Pair<Long, File>) = compareValues(a.first, b.first)
}
