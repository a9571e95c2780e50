/*
 * Persists watchdog events to a SQLite file through Exposed and answers the queries that reports
 * need. Construction creates the parent directory, connects and creates the Events table, so each
 * later call runs its own transaction on that database. Events are appended with log, closed in
 * bulk with resolveEvent, read back by time window and removed by age with pruneOldLogs.
 * getDowntimeSeconds derives outage time from the ordered event stream.
 */
package vn.syreno.watchdog.modules

import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/**
 * Event Logger
 * Nhật ký sự kiện của watchdog trên SQLite (bảng [Events]), dùng cho báo cáo hằng ngày.
 */
class EventLogger(dbPath: String, private val keepDays: Int) {
    /**
     * Passed explicitly to every transaction here, so this logger never relies on Exposed's
     * default database.
     */
    private val db: Database

    init {
        // Creates missing folders first, since SQLite creates the database file but not its
        // directories.
        File(dbPath).absoluteFile.parentFile?.mkdirs()
        db = Database.connect("jdbc:sqlite:$dbPath", driver = "org.sqlite.JDBC")
        // Creates the table only when absent, so restarts keep existing rows.
        transaction(db) { SchemaUtils.create(Events) }
    }

    fun log(type: EventType, message: String, details: String? = null, severity: Severity = Severity.INFO) {
        transaction(db) {
            Events.insert {
                it[Events.type] = type.name
                // Messages are cut to 512 characters; details are stored whole.
                it[Events.message] = message.take(512)
                it[Events.details] = details
                it[Events.timestamp] = LocalDateTime.now()
                it[Events.severity] = severity.name
            }
        }
    }

    /** Đánh dấu đã xử lý mọi sự kiện đang mở của [type]. */
    fun resolveEvent(type: EventType) {
        transaction(db) {
            // Only unresolved rows of that type change; when none are open, nothing is updated.
            Events.update({ (Events.type eq type.name) and (Events.resolved eq false) }) {
                it[Events.resolved] = true
            }
        }
    }

    /**
     * Returns events from the last [hours] hours, oldest first. Rows whose type name matches no
     * EventType are dropped, and unknown severities read as INFO.
     */
    fun getEvents(hours: Int): List<WatchdogEvent> = transaction(db) {
        Events.selectAll()
            .where { Events.timestamp greaterEq LocalDateTime.now().minusHours(hours.toLong()) }
            .orderBy(Events.timestamp to SortOrder.ASC)
            .mapNotNull { row ->
                val type = EventType.entries.find { it.name == row[Events.type] } ?: return@mapNotNull null
                WatchdogEvent(
                    id = row[Events.id].value,
                    type = type,
                    message = row[Events.message],
                    details = row[Events.details],
                    timestamp = row[Events.timestamp],
                    severity = Severity.entries.find { it.name == row[Events.severity] } ?: Severity.INFO,
                    resolved = row[Events.resolved]
                )
            }
    }

    /** Tổng thời gian chết trong [hours] giờ qua: mỗi NVR_DOWN tới NVR_RESTARTED kế tiếp (hoặc tới bây giờ). */
    fun getDowntimeSeconds(hours: Int): Long {
        val now = LocalDateTime.now()
        var downSince: LocalDateTime? = null
        var total = 0L
        for (e in getEvents(hours)) {
            when (e.type) {
                // A repeated NVR_DOWN while already down keeps the earliest start; an
                // NVR_RESTARTED with no open outage is ignored.
                EventType.NVR_DOWN -> if (downSince == null) downSince = e.timestamp
                EventType.NVR_RESTARTED -> downSince?.let {
                    // For example, down at 10:00:00 and restarted at 10:02:30 adds 150 seconds.
                    total += Duration.between(it, e.timestamp).seconds
                    downSince = null
                }
                else -> {}
            }
        }
        // An outage still open at the end runs up to now. An outage that began before the window
        // counts nothing, because its NVR_DOWN falls outside the queried events.
        downSince?.let { total += Duration.between(it, now).seconds }
        return total
    }

    /** Xoá sự kiện cũ hơn keep_days. */
    fun pruneOldLogs() {
        transaction(db) {
            // Nothing in this class schedules the purge; rows older than keepDays days go only
            // when this is called.
            Events.deleteWhere { timestamp less LocalDateTime.now().minusDays(keepDays.toLong()) }
        }
    }
}
