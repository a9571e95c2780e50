/*
 * Exercises SystemHealthMonitor.runChecks through the Watchdog harness, with docker state seeded
 * per test. It covers restarts after consecutive failures and the hourly restart cap, a healthy
 * status counting as up, CPU and RAM alert cooldown, deleting the oldest recordings, and the
 * filesystem the disk percent is read from. Alerts the monitor puts on the channel reach Telegram
 * only after drainAlerts. Restart and cleanup notices appear in Telegram with no drain.
 */
package vn.syreno.watchdog.modules

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import vn.syreno.watchdog.model.ContainerConfig
import vn.syreno.watchdog.model.SelfHealingConfig
import vn.syreno.watchdog.model.ThresholdConfig

class SystemHealthMonitorTest {
    @TempDir
    lateinit var dir: File
    private val telegram = startTelegram()

    @AfterTest
    fun stop() = telegram.stop()

    /**
     * The container's image id matches the id its tag resolves to in images, so only the status
     * changes between tests.
     */
    private fun frigateState(status: String) = dockerState(
        """{"containers":{"frigate":{"status":"$status","ref":"frigate:latest","image":"sha256:ccc"}},"images":{"frigate:latest":"sha256:ccc"}}"""
    )

    // runTest: SelfHealingEngine's 30 s wait after a restart passes on virtual time
    @Test
    fun `a stopped container is restarted after the configured failures, and past the hourly cap a critical alert goes instead`() = runTest {
        frigateState("exited")
        val w = Watchdog(
            calm.copy(
                containers = listOf(ContainerConfig("frigate")),
                self_healing = calm.self_healing.copy(max_restarts_per_hour = 1),
            ), dir
        )
        // The default SelfHealingConfig is used apart from the cap, so its failure count decides
        // when a restart happens.
        w.health.runChecks()
        assertTrue(dockerCalls().none { it.startsWith("restart") }, "one failure of two: no restart yet")
        w.health.runChecks()
        // The second failing check reaches the count, and exactly one restart of frigate is
        // issued.
        assertEquals(listOf("restart frigate"), dockerCalls().filter { it.startsWith("restart") })
        assertEquals(1, w.events(EventType.NVR_RESTARTED).size)
        // A successful restart resolves every NVR_DOWN logged before it.
        assertTrue(w.events(EventType.NVR_DOWN).all { it.resolved })
        assertEquals(listOf("✅ <b>frigate</b> đã restart thành công"), telegram.texts())

        // Down again: the one restart allowed this hour is spent
        frigateState("exited")
        // Two more failures reach the count again, but max_restarts_per_hour = 1 is already used.
        // No restart is issued, and a CRITICAL CONTAINER_DOWN is logged instead.
        repeat(2) { w.health.runChecks() }
        assertTrue(dockerCalls().none { it.startsWith("restart") })
        assertEquals("⛔ <b>frigate</b> đã restart 1 lần/giờ — cần can thiệp thủ công!", telegram.texts().last())
        assertEquals(Severity.CRITICAL, w.events(EventType.CONTAINER_DOWN).single().severity)

        // The monitor's own CONTAINER_DOWN alerts: the second is inside the cooldown
        w.drainAlerts()
        // The alert manager sees every queued CONTAINER_DOWN only now, yet just one of them is
        // sent.
        assertEquals(1, telegram.texts().count { it.startsWith("🔴 Container <b>frigate</b> ngừng hoạt động (state: exited)") })
    }

    @Test
    fun `a container reporting healthy counts as up`() = runTest {
        frigateState("healthy")
        val w = Watchdog(calm.copy(containers = listOf(ContainerConfig("frigate"))), dir)
        repeat(2) { w.health.runChecks() }
        assertTrue(dockerCalls().none { it.startsWith("restart") })
        assertTrue(w.events(EventType.NVR_DOWN).isEmpty())
    }

    @Test
    fun `thresholds set low raise CPU and RAM alerts once per cooldown`() = runTest {
        // Limits of -1 are exceeded by any reading, and consecutive_failures = 1 makes each check
        // raise at once.
        val w = Watchdog(calm.copy(thresholds = calm.thresholds.copy(cpu_percent = -1, ram_percent = -1, consecutive_failures = 1)), dir)
        repeat(2) { w.health.runChecks() }
        w.drainAlerts()
        // Both checks log a CPU_HIGH and a RAM_HIGH event, so each count is 2. The cooldown lets
        // only the first of each reach Telegram, which gives two ALERT_SENT in total.
        assertEquals(2, w.events(EventType.CPU_HIGH).size)
        assertEquals(2, w.events(EventType.RAM_HIGH).size)
        assertEquals(1, telegram.texts().count { it.startsWith("🌡️ CPU cao:") })
        assertEquals(1, telegram.texts().count { it.startsWith("💾 RAM cao:") })
        assertEquals(2, w.events(EventType.ALERT_SENT).size)
    }

    @Test
    fun `with the disk over the trigger the oldest recordings are deleted down to the target`() = runTest {
        // Starts from an empty recordings tree so the three clips are the only files the cleanup
        // can choose.
        val recordings = File(System.getenv("RECORDINGS_DIR")).apply { deleteRecursively() }
        val clips = (1..3).map { day ->
            File(recordings, "2025-01-0$day/10/frigate/00.00.mp4").apply {
                parentFile.mkdirs()
                // Three 2048-byte clips come to 6 KB, which the cleanup message rounds to ~0MB.
                writeBytes(ByteArray(2048))
                // Modification times are a day apart, giving a fixed oldest-first order.
                setLastModified(1_736_000_000_000L + day * 86_400_000L)
            }
        }
        // Trigger 0: any disk is over it. A target above 100% is already reached: nothing goes
        Watchdog(calm.copy(self_healing = SelfHealingConfig(3, 0, 101)), dir).health.runChecks()
        assertTrue(clips.all { it.exists() })
        // A target of 0% is never reached: every recording goes, the folders stay
        val w = Watchdog(calm.copy(self_healing = SelfHealingConfig(3, 0, 0)), dir)
        w.health.runChecks()
        assertTrue(clips.none { it.exists() } && clips.all { it.parentFile.isDirectory })
        assertEquals("🧹 Đã dọn 3 file (~0MB) khỏi $recordings", telegram.texts().last())
        // Four DISK_CLEANUP entries are logged for a cleanup that removed three files.
        assertEquals(4, w.events(EventType.DISK_CLEANUP).size)
        recordings.deleteRecursively()
    }

    @Test
    fun `the disk reading is of the filesystem holding RECORDINGS_DIR`() = runTest {
        // Mirrors the monitor's reading: used share of the filesystem, truncated. 25 GB usable of
        // 100 GB gives 75, and 75.9 also gives 75.
        fun percent(f: File) = ((1.0 - f.usableSpace.toDouble() / f.totalSpace) * 100).toInt()
        val recordings = File(System.getenv("RECORDINGS_DIR")).apply { mkdirs() }
        // disk_percent = -1 with a count of 1 makes a single check log DISK_HIGH, carrying the
        // reading in its message.
        val w = Watchdog(calm.copy(thresholds = calm.thresholds.copy(disk_percent = -1, consecutive_failures = 1)), dir)
        w.health.runChecks()
        assertEquals("💿 Disk cao: ${percent(recordings)}% (ngưỡng -1%)", w.events(EventType.DISK_HIGH).single().message)
        // Another mount (tmpfs) reads as itself
        assertEquals(percent(File("/dev/shm")), w.health.readDiskPercent("/dev/shm"))
    }
}
