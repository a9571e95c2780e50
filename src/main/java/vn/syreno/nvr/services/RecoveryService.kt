package vn.syreno.nvr.services

import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import vn.syreno.nvr.models.LockConfig
import vn.syreno.nvr.models.SecurityQuestions
import vn.syreno.nvr.plugins.hashPattern
import vn.syreno.nvr.plugins.verifyPattern

/**
 * Self-service reset for the single dashboard PIN. Two methods:
 *  - offline recovery code: 20 chars in 4 groups, only its hash is stored.
 *  - 3 security questions: answer hashes stored, matching is normalized
 *    (case/diacritics/spacing-insensitive) so "  Hoàng  " == "hoang".
 *
 * A successful check can be carried between steps by a short-lived
 * server-side ticket bound to the method used.
 */
object RecoveryService {

    // ---------- Recovery code ----------

    // Confusion-free alphabet (no 0/O, 1/I).
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val GROUPS = 4
    private const val GROUP_LEN = 5
    private val rng = SecureRandom()

    /** Generate (does NOT persist) a raw code: GROUPS groups of GROUP_LEN separated by '-'. */
    fun generateCode(): String =
        (0 until GROUPS).joinToString("-") { generateGroup() }

    private fun generateGroup(): String =
        (0 until GROUP_LEN).map { ALPHABET[rng.nextInt(ALPHABET.length)] }.joinToString("")

    /** Normalize user input to a canonical code: alphabet chars only, grouped by GROUP_LEN with '-'. */
    fun normalizeCode(input: String): String =
        input.uppercase(Locale.ROOT).filter { it in ALPHABET }.chunked(GROUP_LEN).joinToString("-")

    /** Persist a generated code's hash (overwrites any previous) and clear its used-flag. */
    fun persistCode(code: String) {
        val h = hashPattern(code)
        val now = System.currentTimeMillis()
        transaction {
            LockConfig.update {
                it[recoveryHash] = h
                it[recoveryCreatedAt] = now
                it[recoveryUsedAt] = null
            }
        }
    }

    /** (code usable, created at). */
    fun status(): Pair<Boolean, Long?> = transaction {
        val row = LockConfig.selectAll().firstOrNull()
        Pair(
            row?.get(LockConfig.recoveryHash) != null && row.get(LockConfig.recoveryUsedAt) == null,
            row?.get(LockConfig.recoveryCreatedAt)
        )
    }

    enum class CodeResult {
        OK,
        WRONG,
        ALREADY_USED,
        NOT_CONFIGURED
    }

    /** Verify (does NOT consume) a code. */
    fun verifyCode(input: String): CodeResult {
        val row = transaction { LockConfig.selectAll().firstOrNull() }
            ?: return CodeResult.NOT_CONFIGURED
        val stored = row[LockConfig.recoveryHash] ?: return CodeResult.NOT_CONFIGURED
        if (row[LockConfig.recoveryUsedAt] != null) return CodeResult.ALREADY_USED
        return if (verifyPattern(normalizeCode(input), stored).first) CodeResult.OK else CodeResult.WRONG
    }

    fun markCodeUsed() {
        val now = System.currentTimeMillis()
        transaction { LockConfig.update { it[recoveryUsedAt] = now } }
    }

    // ---------- Security questions ----------

    /** Canonical id, Vietnamese text. */
    data class Question(val id: String, val text: String)

    val CATALOG: List<Question> = listOf(
        Question("primary_school", "Tên trường tiểu học của bạn là gì?"),
        Question("first_plate", "Biển số xe đầu tiên của bạn là gì?"),
        Question("first_pet", "Tên vật nuôi đầu tiên của bạn là gì?"),
        Question("mother_maiden", "Họ và tên thời con gái của mẹ bạn là gì?"),
        Question("birth_town", "Bạn sinh ra ở xã/phường nào?"),
        Question("first_job", "Nơi làm việc đầu tiên của bạn tên là gì?"),
        Question("childhood_friend", "Tên người bạn thân thời thơ ấu của bạn là gì?"),
        Question("favorite_dish", "Món ăn ưa thích nhất của bạn là gì?"),
        Question("first_phone", "Chiếc điện thoại đầu tiên của bạn hiệu gì?"),
        Question("install_site", "Thiết bị này được lắp đặt tại địa điểm nào?")
    )
    private val CATALOG_IDS = CATALOG.map { it.id }.toSet()

    const val QUESTION_COUNT = 3

    fun normalizeAnswer(raw: String): String {
        val nfd = Normalizer.normalize(raw, Normalizer.Form.NFD)
        return nfd.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace('đ', 'd').replace('Đ', 'D')
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun configuredQuestions(): List<Question> = transaction {
        SecurityQuestions.selectAll().orderBy(SecurityQuestions.idx)
            .mapNotNull { row -> CATALOG.firstOrNull { it.id == row[SecurityQuestions.questionId] } }
    }

    /** Returns null on success, else a Vietnamese error message. */
    fun setQuestions(items: List<Pair<String, String>>): String? {
        if (items.size != QUESTION_COUNT) return "Phải đặt đủ 3 câu hỏi"
        val ids = items.map { it.first }
        if (ids.toSet().size != QUESTION_COUNT) return "Không được chọn trùng câu hỏi"
        if (ids.any { it !in CATALOG_IDS }) return "Câu hỏi không hợp lệ"
        val normalized = items.map { normalizeAnswer(it.second) }
        if (normalized.any { it.length < 2 }) return "Câu trả lời quá ngắn (tối thiểu 2 ký tự)"
        val hashed = items.mapIndexed { i, (qid, _) -> Triple(i, qid, hashPattern(normalized[i])) }
        transaction {
            SecurityQuestions.deleteAll()
            hashed.forEach { (idx, qid, h) ->
                SecurityQuestions.insert {
                    it[SecurityQuestions.idx] = idx
                    it[questionId] = qid
                    it[answerHash] = h
                }
            }
        }
        return null
    }

    fun clearQuestions(): Int = transaction { SecurityQuestions.deleteAll() }

    /** answers[i] corresponds to the question at idx=i. All must match. */
    fun verifyAnswers(answers: List<String>): Boolean {
        val rows = transaction {
            SecurityQuestions.selectAll().orderBy(SecurityQuestions.idx)
                .map { it[SecurityQuestions.idx] to it[SecurityQuestions.answerHash] }
        }
        if (rows.size != QUESTION_COUNT || answers.size != QUESTION_COUNT) return false
        return rows.all { (idx, storedHash) ->
            verifyPattern(normalizeAnswer(answers[idx]), storedHash).first
        }
    }

    // ---------- Server-side confirmation tickets ----------

    data class Ticket(val method: String, val expiresAt: Long)

    private val tickets = ConcurrentHashMap<String, Ticket>()
    private const val TICKET_TTL_MS = 5 * 60 * 1000L // 5 min

    fun issueTicket(method: String): String {
        val b = ByteArray(24).also { rng.nextBytes(it) }
        val token = b.joinToString("") { "%02x".format(it) }
        tickets.entries.removeIf { it.value.expiresAt < System.currentTimeMillis() } // GC
        tickets[token] = Ticket(method, System.currentTimeMillis() + TICKET_TTL_MS)
        return token
    }

    /** Returns the method bound to the token and consumes it, or null if invalid/expired. */
    fun consumeTicket(token: String): String? {
        val t = tickets.remove(token) ?: return null
        if (t.expiresAt < System.currentTimeMillis()) return null
        return t.method
    }
}
