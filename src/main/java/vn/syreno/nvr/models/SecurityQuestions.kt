package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table

// Question identifier and hashed answer per slot.
object SecurityQuestions : Table("security_questions") {
    val idx        = integer("idx")
    val questionId = varchar("question_id", 64)
    val answerHash = text("answer_hash")
    override val primaryKey = PrimaryKey(idx)
}
