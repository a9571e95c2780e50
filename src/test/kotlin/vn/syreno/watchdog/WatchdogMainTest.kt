package vn.syreno.watchdog

import java.io.File
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertTrue
import vn.syreno.watchdog.modules.dockerCalls
import vn.syreno.watchdog.modules.dockerState
import vn.syreno.watchdog.modules.startTelegram
import vn.syreno.watchdog.modules.texts

class WatchdogMainTest {
    @Test
    fun `main loads watchdog yml, opens the event log and starts every loop`() {
        val telegram = startTelegram()
        dockerState("""{"containers":{"frigate":{"status":"running","ref":"frigate:latest","image":"sha256:aaa"}},"images":{"frigate:latest":"sha256:aaa"}}""")
        val cfg = File("watchdog-main.yml").apply {
            writeText("containers:\n  - name: frigate\n    image: frigate:latest\ntelegram:\n  bot_token: \"12345:test-token\"\n  chat_id: \"42\"\n")
        }
        val status = File(System.getenv("PROJECT_DIR"), "data/ota/status.json").apply { delete() }
        thread(isDaemon = true) { main(arrayOf(cfg.path)) }

        val deadline = System.currentTimeMillis() + 30_000
        fun started() = telegram.texts().any { "Nguồn điện đã khôi phục" in it } &&             // power-restored report, via AlertManager
            "inspect -f {{.State.Status}} frigate" in dockerCalls() &&                             // health loop asked the docker CLI
            status.isFile && "\"IDLE\"" in status.readText() &&                                    // OTA orchestrator idle
            File(System.getenv("DATA_DIR"), "watchdog.db").isFile                                  // event log
        while (!started() && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertTrue(started(), "telegram=${telegram.texts()} docker=${dockerCalls()} status=${status.takeIf { it.isFile }?.readText()}")
        telegram.stop()
    }
}
