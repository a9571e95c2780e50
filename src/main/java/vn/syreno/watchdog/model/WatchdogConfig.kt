package vn.syreno.watchdog.model

data class WatchdogConfig(
    val containers: List<ContainerConfig> = emptyList(),
    val thresholds: ThresholdConfig = ThresholdConfig(),
    val schedule: ScheduleConfig = ScheduleConfig(),
    val update: UpdateConfig = UpdateConfig(),
    val ota: OtaConfig = OtaConfig(),
    val self_healing: SelfHealingConfig = SelfHealingConfig(),
    val telegram: TelegramConfig = TelegramConfig(),
    val log: LogConfig = LogConfig()
)
