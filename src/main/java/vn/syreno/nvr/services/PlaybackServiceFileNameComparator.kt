package vn.syreno.nvr.services

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders files by name
class PlaybackServiceFileNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as File).name, (b as File).name)
}
