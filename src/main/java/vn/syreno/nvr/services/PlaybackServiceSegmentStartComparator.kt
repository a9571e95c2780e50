package vn.syreno.nvr.services

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders pairs by their Long first component
class PlaybackServiceSegmentStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((a as Pair<*, *>).first as Long?, (b as Pair<*, *>).first as Long?)
}
