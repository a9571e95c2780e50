/*
 * Turns camera recording on or off by checking the local weekday and HH:mm time against stored
 * schedules, then publishing "ON" or "OFF" over MQTT. start launches a loop on the IO dispatcher
 * that waits five seconds, then calls checkAndApplySchedules once a minute. Each pass reads all
 * cameras and schedules inside one database transaction. The shared lastStates map suppresses
 * repeat publishes unless a forced refresh is due. isTimeInRange does the minute arithmetic,
 * including windows that wrap past midnight.
 */
package vn.syreno.nvr.services

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory

import vn.syreno.nvr.models.Cameras
import vn.syreno.nvr.models.Schedules

object RecordingScheduler {
    private val logger = LoggerFactory.getLogger(RecordingScheduler::class.java)
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // Track last applied state to avoid redundant MQTT messages
    private val lastStates = mutableMapOf<String, String>()

    fun start() {
        scope.launch {
            logger.info("Recording Scheduler starting in 5 seconds...")
            delay(5000)

            var tickCount = 0
            while (isActive) {
                try {
                    // Every 10 minutes (10 ticks of 60s delay), force a refresh even if state hasn't changed
                    val forceRefresh = (tickCount % 10 == 0)
                    checkAndApplySchedules(forceRefresh)
                    // The count advances only after a successful pass, so a failed pass leaves it
                    // unchanged and the next pass makes the same force decision.
                    tickCount++
                } catch (e: Exception) {
                    logger.error("Error in recording scheduler: ${e.message}", e)
                }
                delay(60_000) // Check every minute
            }
        }
    }

    internal fun checkAndApplySchedules(forceRefresh: Boolean = false) {
        val now = LocalDateTime.now()
        // The enum name, such as MONDAY, becomes "monday"; schedule days are lowercased too, so
        // matching ignores case.
        val currentDayStr = now.dayOfWeek.name.lowercase()
        // Zero-padded 24-hour time, such as 07:05, which is the format isTimeInRange expects.
        val currentTimeStr = now.format(DateTimeFormatter.ofPattern("HH:mm"))

        transaction {
            // 1. Fetch all cameras to know what to target (support both slug and name matching)
            val cameraInfo = Cameras.selectAll().map { 
                // When the display name is null it falls back to the slug, so the second match
                // test simply repeats the first.
                Pair(it[Cameras.slug], it[Cameras.displayName] ?: it[Cameras.slug])
            }

            // 2. Fetch all schedules
            val allSchedules = mutableListOf<ScheduleInfo>()
            Schedules.selectAll().forEach { row ->
                try {
                    // The days column holds a JSON array of strings. A row that fails to parse is
                    // logged and dropped, so a camera left with no schedules defaults to ON.
                    val decodedDays = Json.decodeFromString<List<String>>(row[Schedules.days])
                        .map { it.lowercase() }
                    allSchedules.add(ScheduleInfo(
                        cameraSlug = row[Schedules.cameraSlug],
                        days = decodedDays,
                        startTime = row[Schedules.startTime],
                        endTime = row[Schedules.endTime]
                    ))
                } catch (e: Exception) {
                    logger.error("Failed to parse days JSON for schedule: ${row[Schedules.id]} - ${e.message}")
                }
            }

            // 3. For each camera, determine target state
            cameraInfo.forEach { (slug, displayName) ->
                // Fetch schedules related to this camera (via slug or display name)
                val camSchedules = allSchedules.filter { 
                    it.cameraSlug == slug || it.cameraSlug == displayName 
                }
                
                val targetState = if (camSchedules.isEmpty()) {
                    "ON" // No schedules = recording always enabled
                } else {
                    // Any one schedule covering the current day and time is enough to turn
                    // recording on.
                    val activeSchedule = camSchedules.find { schedule ->
                        schedule.days.contains(currentDayStr) && isTimeInRange(currentTimeStr, schedule.startTime, schedule.endTime)
                    }
                    if (activeSchedule != null) "ON" else "OFF"
                }

                // Check if state has changed or it's a periodic refresh (sync)
                if (lastStates[slug] != targetState || forceRefresh) {
                    // Labels a publish as a sync only when it was forced and the state is
                    // unchanged.
                    val reason = if (forceRefresh && lastStates[slug] == targetState) "Periodic Sync" else "State Change"
                    logger.info("[$reason] $slug ($displayName) -> $targetState (Day: $currentDayStr, Time: $currentTimeStr)")
                    
                    // Publish to Frigate MQTT using slug
                    MqttService.publish("frigate/$slug/recordings/set", targetState, false)
                    // Stored only after the publish returns. If publish throws, the pass ends here
                    // and this camera is retried on the next tick.
                    lastStates[slug] = targetState
                }
            }
        }
    }

    internal fun isTimeInRange(current: String, start: String, end: String): Boolean {
        return try {
            val currentParts = current.split(":")
            val startParts = start.split(":")
            val endParts = end.split(":")

            // Input not in H:mm form is treated as out of range.
            if (currentParts.size != 2 || startParts.size != 2 || endParts.size != 2) return false

            val currentMins = currentParts[0].toInt() * 60 + currentParts[1].toInt()
            val startMins = startParts[0].toInt() * 60 + startParts[1].toInt()
            val endMins = endParts[0].toInt() * 60 + endParts[1].toInt()

            // For a 22:00–06:00 window, start is 1320 and end is 360. At 23:30 (1410) the first
            // test matches, at 05:00 (300) the second does, and 12:00 matches neither. Both
            // endpoints are inclusive.
            if (startMins <= endMins) {
                currentMins in startMins..endMins
            } else {
                currentMins >= startMins || currentMins <= endMins
            }
        } catch (e: Exception) {
            logger.error("Failed to compare time: ${e.message}")
            // Non-numeric parts make toInt throw, which also yields false.
            false
        }
    }

    /**
     * One parsed schedule row, with its days already lowercased.
     */
    private data class ScheduleInfo(
        val cameraSlug: String,
        val days: List<String>,
        val startTime: String,
        val endTime: String
    )
}
