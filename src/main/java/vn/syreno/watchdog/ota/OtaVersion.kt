package vn.syreno.watchdog.ota

/**
 * So sánh phiên bản dạng SỐ: tách theo '.', so từng số (KHÔNG lexicographic — "1.2.10" > "1.2.9").
 *  - "1.2.1" > "1.2.0"   "1.10" > "1.9"   "2.0" > "1.99.99"   "1.2.0" == "1.2"
 *  - seg rỗng / có ký tự lạ (chữ, '-') / quá nhiều seg (> 8) → null.
 */
class OtaVersion private constructor(private val parts: List<Int>, val raw: String) : Comparable<OtaVersion> {
    override fun compareTo(other: OtaVersion): Int {
        val n = maxOf(parts.size, other.parts.size)
        for (i in 0 until n) {
            val a = parts.getOrElse(i) { 0 }
            val b = other.parts.getOrElse(i) { 0 }
            if (a != b) return a.compareTo(b)
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is OtaVersion && compareTo(other) == 0
    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()  // 1.2 == 1.2.0
    override fun toString(): String = raw

    companion object {
        /** "1.2.3" → OtaVersion; null rỗng/seg rỗng/ký tự lạ/quá nhiều seg. Chỉ seg toàn chữ số mới parse được. */
        fun parseOrNull(s: String?): OtaVersion? {
            val t = s?.trim() ?: return null
            if (t.isEmpty()) return null
            val segs = t.split('.')
            if (segs.isEmpty() || segs.size > 8) return null
            val nums = segs.map { seg ->
                if (seg.isEmpty() || !seg.all { it.isDigit() }) return null
                seg.toIntOrNull() ?: return null
            }
            return OtaVersion(nums, t)
        }
    }
}
