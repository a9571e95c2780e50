/*
 * Holds a bot token and a chat identifier as two plain string fields.
 */
package vn.syreno.watchdog.model

data class TelegramConfig(
    val bot_token: String = "",
    val chat_id: String = ""
)
