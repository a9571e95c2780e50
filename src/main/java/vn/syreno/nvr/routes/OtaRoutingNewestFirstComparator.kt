package vn.syreno.nvr.routes

import java.io.File

import kotlin.comparisons.compareValues

/** Newest file first. */
class OtaRoutingNewestFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as File).lastModified(), (a as File).lastModified())
}
