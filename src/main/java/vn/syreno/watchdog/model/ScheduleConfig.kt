/*
 * Daily report time and zone ID, defaulting to 09:00 in Asia/Ho_Chi_Minh.
 */
package vn.syreno.watchdog.model

data class ScheduleConfig(
    val report_hour: Int = 9,
    val report_minute: Int = 0,
    val timezone: String = "Asia/Ho_Chi_Minh"
)
