/*
 * Writes one normalized event as a single AIEvents row inside an Exposed transaction, mapping its
 * fields to columns. It runs as a suspend function and does not use the scope it is given. Insert
 * failures are logged and swallowed, so the caller never sees them.
 */
package vn.syreno.nvr.services

import kotlinx.coroutines.CoroutineScope
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction
import vn.syreno.nvr.models.AIEvents

internal class MqttServiceEventInsert(
    private val event: MqttService.NormalizedEvent
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            transaction {
                AIEvents.insert {
                    it[AIEvents.id] = event.id
                    it[cameraSlug] = event.camera
                    it[label] = event.label
                    it[aiType] = "frigate"
                    // A blank or whitespace-only label is stored as null here, while the label
                    // column keeps the raw value.
                    it[objectType] = event.label.ifBlank { null }
                    it[score] = event.score
                    // Bounding box is only stored when all four coordinates are present
                    if (event.box.size == 4) {
                        it[boxX] = event.box[0]
                        it[boxY] = event.box[1]
                        it[boxW] = event.box[2]
                        it[boxH] = event.box[3]
                    }
                    // Integer division truncates milliseconds to whole seconds, for example
                    // 1234567 ms becomes 1234.
                    it[startTime] = event.startTimeMs / 1000L
                    // When endTimeMs is null the endTime column is not set in this insert.
                    if (event.endTimeMs != null) {
                        it[endTime] = event.endTimeMs / 1000L
                    }
                    if (event.hasSnapshot) {
                        // The path is built from the event id, so id abc gives
                        // /api/frigate/api/events/abc/snapshot.jpg.
                        it[snapshotPath] = "/api/frigate/api/events/${event.id}/snapshot.jpg"
                    }
                }
            }
        } catch (e: Exception) {
            MqttService.logger.error("Failed to persist event to DB: ${e.message}")
        }
    }
}
