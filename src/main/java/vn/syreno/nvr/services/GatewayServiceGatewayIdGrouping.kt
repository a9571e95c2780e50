package vn.syreno.nvr.services

import kotlin.collections.Grouping

/**
 * Grouping of Strings keyed by the string itself.
 */
class GatewayServiceGatewayIdGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Identity key. Example: eachCount() on ["a","b","a"] gives {a=2, b=1}.
     */
    override fun keyOf(element: String): String = element
}
