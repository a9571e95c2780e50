/*
 * Orders connections so the one with the latest lastSeen comes first.
 */
package vn.syreno.nvr.services

import java.util.Comparator

/** Sort connections: most-recently-seen first. */
class IntegrationServiceLastSeenComparator : Comparator<IntegrationService.Connection> {
    /**
     * Swapping b and a reverses natural order, so any null lastSeen sorts last.
     */
    override fun compare(
        a: IntegrationService.Connection,
        b: IntegrationService.Connection
    ): Int = compareValues(b.lastSeen, a.lastSeen)
}
