package vn.syreno.nvr.services

import java.util.concurrent.ConcurrentHashMap

/**
 * Counts bucketed failures and call rates per bucket and IP. Pure in-memory,
 * not durable across restarts.
 */
object Throttle {
    data class State(var failures: Int = 0, @Volatile var lockedUntil: Long = 0L, var windowStart: Long = 0L)
    private val buckets = ConcurrentHashMap<String, State>()

    private fun key(bucket: String, ip: String) = "$bucket|$ip"

    fun remainingLock(bucket: String, ip: String): Long {
        val s = buckets[key(bucket, ip)] ?: return 0L
        val left = s.lockedUntil - System.currentTimeMillis()
        // Rounds up to whole seconds, so 1 ms left reports 1.
        return if (left > 0) (left + 999) / 1000 else 0L
    }

    /** Returns attemptsLeft, or 0 once the lockout step is applied. */
    fun recordFailure(bucket: String, ip: String, maxFailures: Int, steps: List<Long>): Int {
        val s = buckets.getOrPut(key(bucket, ip)) { State() }
        synchronized(s) {
            s.failures++
            if (s.failures < maxFailures) return maxFailures - s.failures
            // Step index grows every maxFailures failures and is clamped to the last step: with
            // maxFailures 5, failures 5–9 use steps[0], 10–14 steps[1].
            val idx = (s.failures / maxFailures - 1).coerceAtMost(steps.size - 1).coerceAtLeast(0)
            s.lockedUntil = System.currentTimeMillis() + steps[idx] * 1000
            return 0
        }
    }

    fun reset(bucket: String, ip: String) { buckets.remove(key(bucket, ip)) }

    /** Fixed-window counter. Returns true while within the limit. */
    fun allowRate(bucket: String, ip: String, maxCalls: Int, windowSeconds: Long): Boolean {
        // The "rate:" prefix keeps rate counters apart from failure state for the same bucket and
        // IP.
        val s = buckets.getOrPut(key("rate:$bucket", ip)) { State() }
        synchronized(s) {
            val now = System.currentTimeMillis()
            // Here failures counts calls in the current window.
            if (now - s.windowStart > windowSeconds * 1000) { s.windowStart = now; s.failures = 0 }
            s.failures++
            return s.failures <= maxCalls
        }
    }
}
