package vn.syreno.nvr.services

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import vn.syreno.nvr.routes.PATTERN_STEPS

class ThrottleTest {
    @Test
    fun `each fifth failure locks for the next step, capped at the last`() {
        val ip = "10.9.9.9"
        assertEquals(listOf(4, 3, 2, 1), (1..4).map { Throttle.recordFailure("t", ip, 5, PATTERN_STEPS) })
        assertEquals(0L, Throttle.remainingLock("t", ip))
        assertEquals(0, Throttle.recordFailure("t", ip, 5, PATTERN_STEPS))
        assertTrue(Throttle.remainingLock("t", ip) in 59L..60L)
        repeat(5) { Throttle.recordFailure("t", ip, 5, PATTERN_STEPS) }
        assertTrue(Throttle.remainingLock("t", ip) in 299L..300L)
        repeat(30) { Throttle.recordFailure("t", ip, 5, PATTERN_STEPS) }
        assertTrue(Throttle.remainingLock("t", ip) in 3599L..3600L)
        assertEquals(0L, Throttle.remainingLock("t", "10.9.9.8"))
        Throttle.reset("t", ip)
        assertEquals(0L, Throttle.remainingLock("t", ip))
    }
}
