package vn.syreno.watchdog.ota

/**
 * The staged OTA phase machine.
 *
 * Each phase carries the [progress] percentage it represents. Terminal phases
 * ([COMMITTED], [ROLLED_BACK], [REJECTED], [ROLLBACK_FAILED]) are where the
 * state machine stops; non-terminal phases are transient.
 */
enum class OtaPhase(val progress: Int, val terminal: Boolean = false) {
    /** Nothing in progress. */
    IDLE(0),

    ACQUIRING(10),

    VERIFYING(30),

    GATING(40),

    SNAPSHOT(50),

    LOADING(65),

    SWAPPING(80),

    HEALTH_CHECK(90),

    COMMITTED(100, terminal = true),

    ROLLING_BACK(95),

    ROLLED_BACK(100, terminal = true),

    ROLLBACK_FAILED(100, terminal = true),

    REJECTED(100, terminal = true);

    /** True while an OTA is in progress (neither idle nor a final state). */
    val busy: Boolean get() = !terminal && this != IDLE
}
