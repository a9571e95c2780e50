package vn.syreno.watchdog.ota

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vn.syreno.watchdog.model.WatchdogConfig
import vn.syreno.watchdog.modules.AlertEvent
import vn.syreno.watchdog.modules.AlertManager
import vn.syreno.watchdog.modules.AlertType
import vn.syreno.watchdog.modules.EventLogger
import vn.syreno.watchdog.modules.EventType
import vn.syreno.watchdog.modules.Severity

/**
 * Bộ điều phối OTA: nhận yêu cầu thủ công (request.json) hoặc chạy theo cửa sổ
 * định kỳ, hỏi server, kiểm điều kiện và áp gói.
 *
 * Một lần áp gói đi qua các pha:
 *  - xác minh chữ ký + sha256 của gói trước khi nạp image;
 *  - kiểm điều kiện áp dụng (gate);
 *  - ghim image cũ vào `nvr-ota-rollback/<name>:<ver>-prev` và copy file cũ
 *    sang `rollback/files/` để có đường lùi;
 *  - nạp image mới;
 *  - ghi `apply-plan.json` rồi bàn giao cho systemd đổi container.
 * Nếu không chuẩn bị được đường lùi thì không áp gì cả.
 */
class OtaOrchestrator(
    private val config: WatchdogConfig,
    private val alerts: AlertManager,
    private val db: EventLogger,
    private val layout: OtaLayout = OtaLayout.fromEnv(),
) {
    private val log: Logger = LoggerFactory.getLogger("OtaOrchestrator")
    private val json = Json { ignoreUnknownKeys = true }
    private val stateStore = OtaStateStore(layout.stateFile)
    private val status = OtaStatusWriter(layout.statusFile)
    private val docker = DockerCli()

    private val hostname = System.getenv("HOSTNAME") ?: "nvr-edge-node"
    /**
     * A blank DEVICE_MODEL is treated the same as an unset one.
     */
    private val deviceModel = System.getenv("DEVICE_MODEL")?.takeIf { it.isNotBlank() } ?: ""
    private val applierVersion = System.getenv("WATCHDOG_VERSION")?.takeIf { it.isNotBlank() } ?: "1.0.0"
    private val keyringDir = System.getenv("OTA_KEYRING_DIR")?.takeIf { it.isNotBlank() }?.let { File(it) }
        ?: OtaLayout.DEFAULT_KEYRING_DIR

    private var fetcher: OtaFetcher? = null
    private var lastWindowRun: String = ""

    /** Vòng lặp chính; lỗi trong mỗi lượt được log, không làm dừng vòng lặp. */
    suspend fun run() {
        val keyring = start()
        while (true) {
            pollOnce(keyring)
            // Multiplying by 1000L keeps the millisecond delay in Long.
            delay(config.ota.poll_seconds * 1000L)
        }
    }

    /** Chuẩn bị thư mục, keyring, fetcher và installedVersion; trả về keyring đã nạp. */
    internal fun start(): List<OtaVerifier.TrustedKey> {
        layout.ensureDirs()
        status.load()

        if (!config.ota.enabled) {
            log.info("OTA_DISABLED ota.enabled=false trong watchdog.yml — chỉ nhận yêu cầu upload tay")
        }
        if (deviceModel.isBlank()) {
            // Không có model thì mọi gói đều bị từ chối.
            log.error("OTA_NO_MODEL thiếu DEVICE_MODEL — MỌI gói OTA sẽ bị từ chối. Đặt DEVICE_MODEL trong .env")
        }
        val keyring = OtaVerifier.loadKeyring(keyringDir)
        if (keyring.isEmpty()) {
            log.error("OTA_NO_KEYS không có khoá tin cậy nào ở ${keyringDir.absolutePath} — mọi gói sẽ bị từ chối. Chạy: sudo ./scripts/install-ota.sh")
        }

        fetcher = OtaFetcher(config.ota, deviceModel, layout, status)
        syncInstalledVersion()
        status.idle("Sẵn sàng")
        return keyring
    }

    /** Một lượt của vòng lặp. */
    internal suspend fun pollOnce(keyring: List<OtaVerifier.TrustedKey>) {
        try {
            // Yêu cầu thủ công được xử lý trước cửa sổ định kỳ.
            readRequest()?.let {
                // The request is removed before it is handled. If handling fails or throws, the
                // same request is not retried on the next pass.
                consumeRequest()
                handleRequest(it, keyring)
            } ?: run {
                // The scheduled window is checked only when there is no manual request. Manual
                // requests are still handled when ota.enabled is false.
                if (config.ota.enabled && isInWindow()) handleScheduled(keyring)
            }
        } catch (e: Exception) {
            log.error("OTA_LOOP_ERROR ${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    private fun readRequest(): OtaRequest? {
        if (!layout.requestFile.isFile) return null
        // request.json hỏng không được làm chết vòng lặp: log rồi bỏ qua.
        return runCatching {
            // ignoreUnknownKeys lets extra fields in request.json pass. Any other parse error
            // makes the request count as absent.
            json.decodeFromString(OtaRequest.serializer(), layout.requestFile.readText())
        }.onFailure {
            log.warn("REQUEST_MALFORMED bỏ qua request.json không đọc được: ${it.message}")
        }.getOrNull()
    }

    private fun consumeRequest() {
        // Xoá trước, làm sau: request đã nhận không bị chạy lại.
        if (!layout.requestFile.delete()) {
            // không xoá được = yêu cầu sẽ bị lặp lại ở lượt sau. Nói to.
            log.error("REQUEST_STUCK không xoá được ${layout.requestFile} — có nguy cơ lặp lại yêu cầu")
        }
    }

    private suspend fun handleRequest(req: OtaRequest, keyring: List<OtaVerifier.TrustedKey>) {
        when (req.action) {
            "apply" -> {
                // Chỉ lấy tên file, gói luôn được tìm trong incoming/.
                val pkg = File(layout.incoming, req.file.substringAfterLast('/'))
                if (!pkg.isFile) {
                    status.begin(req.requestId, req.trigger, "", "Không thấy gói ${req.file}")
                    status.phase(OtaPhase.REJECTED,
                        "Không thấy gói ${req.file} trong incoming/", "PKG_MISSING")
                    return
                }
                applyPackage(pkg, keyring, OtaGates.Trigger.MANUAL_UPLOAD, req.requestId, req.trigger, null)
            }
            "check" -> {
                status.begin(req.requestId, req.trigger, "", "Đang hỏi server xem có bản mới…")
                runCheck(keyring, req.requestId, req.trigger, applyIfFound = config.ota.auto_apply)
            }
            else -> log.warn("REQUEST_UNKNOWN_ACTION '${req.action}' — bỏ qua")
        }
    }

    private fun isInWindow(): Boolean {
        // An invalid or unknown timezone in the config falls back to the system default zone.
        val zone = runCatching { ZoneId.of(config.schedule.timezone) }.getOrDefault(ZoneId.systemDefault())
        val now = ZonedDateTime.now(zone)
        if (now.hour != config.ota.hour) return false
        // jitter ổn định theo hostname (hashCode), không ngẫu nhiên.
        val jitter = config.ota.jitter_minutes
        if (jitter > 0) {
            // The hash is widened to Long before negation so that Int.MIN_VALUE cannot stay
            // negative. Example: jitter_minutes=30 and hashCode -45 give slot 45 % 30 = 15, so
            // this host starts at minute 15 or later of the OTA hour. The same hostname always
            // gets the same slot.
            val slot = (hostname.hashCode().toLong().let { if (it < 0) -it else it } % jitter).toInt()
            if (now.minute < slot) return false
        }
        // Mỗi cửa sổ (ngày + giờ) chỉ chạy một lần.
        val key = "${now.toLocalDate()}-${now.hour}"
        if (lastWindowRun == key) return false
        lastWindowRun = key
        return true
    }

    private suspend fun handleScheduled(keyring: List<OtaVerifier.TrustedKey>) {
        val requestId = "sched-${Instant.now().toEpochMilli()}"
        status.begin(requestId, "scheduled", "", "Cửa sổ OTA ${config.ota.hour}h — đang hỏi server")
        runCheck(keyring, requestId, "scheduled", applyIfFound = config.ota.auto_apply)
    }

    /** Khám phá → gate → (apply nếu applyIfFound). Dùng chung cho lịch và lệnh thủ công. */
    private suspend fun runCheck(
        keyring: List<OtaVerifier.TrustedKey>,
        requestId: String,
        trigger: String,
        applyIfFound: Boolean,
    ) {
        // If start() has not run, fetcher is null and the check is silently skipped.
        val f = fetcher ?: return
        val state = stateStore.load()
        when (val r = f.fetchManifest(keyring)) {
            is OtaFetcher.ManifestResult.NotModified -> {
                status.phase(OtaPhase.IDLE, "Không có bản mới (manifest không đổi)")
                // lastCheckedAt is saved for every result. lastEtag is updated only on Ok.
                stateStore.save(state.copy(lastCheckedAt = Instant.now().toString()))
            }
            is OtaFetcher.ManifestResult.Unavailable -> {
                // Không lấy được manifest: chỉ ghi status, không gửi alert.
                status.phase(OtaPhase.REJECTED, "Không lấy được manifest: ${r.reason}", "MANIFEST_UNAVAILABLE")
                stateStore.save(state.copy(lastCheckedAt = Instant.now().toString()))
            }
            is OtaFetcher.ManifestResult.Rejected -> {
                status.phase(OtaPhase.REJECTED, "Manifest từ server không hợp lệ: ${r.reason}", r.code)
                db.log(EventType.UPDATE_FAILED, "Manifest OTA bị từ chối (${r.code})", severity = Severity.ERROR)
                alerts.sendAlert(AlertEvent(AlertType.UPDATE_FAILED,
                    "🖥️ <b>[$hostname]</b>\n⚠️ Manifest OTA <b>không hợp lệ</b>\n🔍 <code>${r.code}</code>", r.reason))
                stateStore.save(state.copy(lastCheckedAt = Instant.now().toString()))
            }
            is OtaFetcher.ManifestResult.Ok -> {
                val m = r.verified.manifest
                stateStore.save(state.copy(lastCheckedAt = Instant.now().toString(), lastEtag = r.etag))

                status.phase(OtaPhase.GATING, "Có bản ${m.version} — đang kiểm điều kiện áp dụng")
                val gateCtx = OtaGates.Context(deviceModel, applierVersion,
                    OtaGates.Trigger.SCHEDULED, layout.root.usableSpace, 0L)
                // State is loaded again so that the gate sees the lastCheckedAt and lastEtag that
                // were just saved.
                when (val g = OtaGates.evaluate(m, stateStore.load(), gateCtx)) {
                    is OtaGates.Result.Reject -> {
                        onGateReject(m, g, requestId)
                        return
                    }
                    is OtaGates.Result.Pass -> Unit
                }
                if (!applyIfFound) {
                    status.phase(OtaPhase.IDLE,
                        "Có bản ${m.version} đủ điều kiện — chờ admin bấm Áp dụng (auto_apply=false)")
                    // This notice is sent with the UPDATE_SUCCESS type even though nothing has
                    // been applied yet.
                    alerts.sendAlert(AlertEvent(AlertType.UPDATE_SUCCESS,
                        "🖥️ <b>[$hostname]</b>\n📦 Có bản mới <b>${m.version}</b> (đang chạy ${stateStore.load().installedVersion})\n" +
                            "ℹ️ Chờ admin bấm Áp dụng trong Web UI"))
                    return
                }

                status.phase(OtaPhase.ACQUIRING, "Đang tải gói ${m.version}…")
                when (val d = f.downloadPackage(m, layout.incoming)) {
                    is OtaFetcher.DownloadResult.Failed -> {
                        status.phase(OtaPhase.REJECTED, "Tải gói thất bại: ${d.reason}", "DOWNLOAD_FAIL")
                        db.log(EventType.UPDATE_FAILED, "Tải gói OTA ${m.version} thất bại: ${d.reason}", severity = Severity.ERROR)
                    }
                    is OtaFetcher.DownloadResult.Ok -> applyPackage(
                        d.file, keyring, OtaGates.Trigger.SCHEDULED, requestId, trigger,
                        remoteManifest = r.verified.rawBytes)
                }
            }
        }
    }

    private fun onGateReject(m: OtaManifest, g: OtaGates.Result.Reject, requestId: String) {
        // Đang chạy đúng bản mới nhất không phải lỗi: trả về IDLE.
        if (g.code == "ALREADY_CURRENT") {
            status.phase(OtaPhase.IDLE, "Đang chạy đúng bản mới nhất (${m.version})")
            return
        }
        status.phase(OtaPhase.REJECTED, g.reason, g.code)
        db.log(EventType.UPDATE_FAILED, "Từ chối gói ${m.version}: ${g.code} — ${g.reason}", severity = Severity.WARN)
        val icon = when (g.code) {
            "DISK_INSUFFICIENT" -> "💾"
            "BELOW_FLOOR" -> "🛡️"
            "MANIFEST_EXPIRED" -> "🕒"
            "MINFROM_NOT_MET" -> "🪜"
            else -> "⚠️"
        }
        alerts.sendAlert(AlertEvent(AlertType.UPDATE_FAILED,
            "🖥️ <b>[$hostname]</b>\n$icon Bỏ qua bản <b>${m.version}</b>\n🔍 <code>${g.code}</code>", g.reason))
    }

    private suspend fun applyPackage(
        pkg: File,
        keyring: List<OtaVerifier.TrustedKey>,
        trigger: OtaGates.Trigger,
        requestId: String,
        triggerLabel: String,
        remoteManifest: ByteArray?,
    ) {
        // This is integer division by 1 MiB. For example, 1_572_864 bytes shows as 1MB, and
        // anything under 1 MiB shows as 0MB.
        val pkgMb = pkg.length() / 1_048_576
        status.begin(requestId, triggerLabel, "", "Đã nhận gói ${pkg.name} (${pkgMb}MB)")

        status.phase(OtaPhase.VERIFYING, "Đang xác minh chữ ký và sha256 của ${pkg.name}")
        // remoteManifest is null for manual uploads. For scheduled runs it holds the raw bytes of
        // the manifest the server already verified.
        val verified = when (val unpacked = OtaPackage.unpackAndVerify(pkg, layout.staged, keyring, layout.projectDir, remoteManifest)) {
            is OtaPackage.Result.Failed -> {
                status.phase(OtaPhase.REJECTED, unpacked.reason, unpacked.code)
                db.log(EventType.UPDATE_FAILED, "Gói ${pkg.name} bị từ chối: ${unpacked.code} — ${unpacked.reason}", severity = Severity.ERROR)
                alerts.sendAlert(AlertEvent(AlertType.UPDATE_FAILED,
                    "🖥️ <b>[$hostname]</b>\n❌ Gói <b>${pkg.name}</b> bị từ chối\n🔍 <code>${unpacked.code}</code>", unpacked.reason))
                // staged/ is removed on every early exit, so a later package never mixes with
                // leftovers.
                layout.staged.deleteRecursively()
                return
            }
            is OtaPackage.Result.Ok -> unpacked.verified
        }
        val m = verified.manifest
        status.setVersion(m.version)
        status.note("Chữ ký hợp lệ (khoá ${verified.keyId}), payload khớp sha256 — bản ${m.version}")

        // Gate lại với manifest trong gói và kích thước gói thật.
        status.phase(OtaPhase.GATING, "Kiểm điều kiện áp dụng bản ${m.version}")
        val st = stateStore.load()
        val gateCtx = OtaGates.Context(deviceModel, applierVersion, trigger,
            layout.root.usableSpace, pkg.length())
        when (val g = OtaGates.evaluate(m, st, gateCtx)) {
            is OtaGates.Result.Reject -> {
                onGateReject(m, g, requestId)
                layout.staged.deleteRecursively()
                return
            }
            is OtaGates.Result.Pass -> Unit
        }
        // The health check runs after the gates pass and before anything on the machine changes.
        if (!isWrapperHealthy()) {
            // Máy đang lỗi thì không áp: nếu không sẽ không phân biệt được lỗi do bản mới hay có sẵn.
            status.phase(OtaPhase.REJECTED,
                "nvr-wrapper hiện không khoẻ — sửa máy trước rồi hãy cập nhật " +
                "(nếu áp bây giờ thì không phân biệt được bản mới lỗi hay máy vốn đã lỗi)",
                "PRECONDITION_UNHEALTHY")
            layout.staged.deleteRecursively()
            return
        }

        // Báo bắt đầu sau khi gate đã qua, trước khi đụng vào máy.
        val startMessage = "🖥️ <b>[$hostname]</b>\n" +
            "🔄 Bắt đầu cập nhật <b>${st.installedVersion.ifBlank { "?" }} → ${m.version}</b>\n" +
            "📦 ${pkgMb}MB · $triggerLabel" +
            if (m.risk == "high") "\n⚠️ risk=high (có thay đổi lớn, vd Frigate)" else ""
        // The start alert goes out only after the gates and the health check pass, and before the
        // snapshot.
        alerts.sendAlert(AlertEvent(AlertType.UPDATE_SUCCESS, startMessage))
        db.log(EventType.UPDATE_STARTED, "Bắt đầu áp bản ${m.version} (từ ${st.installedVersion})")

        status.phase(OtaPhase.SNAPSHOT, "Chuẩn bị đường lùi (ghim image cũ + lưu file cũ)")
        // Any exception while building the rollback path stops the apply before any image is
        // loaded.
        val plan = try {
            buildRollbackPlan(m)
        } catch (e: Exception) {
            status.phase(OtaPhase.REJECTED, "Không chuẩn bị được đường lùi: ${e.message}", "SNAPSHOT_FAIL")
            db.log(EventType.UPDATE_FAILED, "Snapshot rollback thất bại: ${e.message}", severity = Severity.ERROR)
            layout.staged.deleteRecursively()
            return
        }
        status.note("Đường lùi sẵn sàng: ${plan.images.size} image, ${plan.files.size} file")

        status.phase(OtaPhase.LOADING, "Đang nạp image (${m.images.size} image)")
        for (img in m.images) {
            val ok = if (img.isRegistry) pullByDigest(img) else loadTarball(img)
            if (!ok) {
                status.phase(OtaPhase.REJECTED,
                    "Nạp image '${img.name}' thất bại — chưa đổi gì đang chạy, máy vẫn nguyên trạng",
                    "IMAGE_LOAD_FAIL")
                db.log(EventType.UPDATE_FAILED, "Nạp image ${img.name} thất bại", severity = Severity.ERROR)
                alerts.sendAlert(AlertEvent(AlertType.UPDATE_FAILED,
                    "🖥️ <b>[$hostname]</b>\n❌ Nạp image <b>${img.name}</b> thất bại\nℹ️ Máy vẫn chạy bản cũ, không cần can thiệp"))
                layout.staged.deleteRecursively()
                return
            }
            status.note("đã nạp ${img.name} → ${img.tag}")
        }

        status.phase(OtaPhase.SWAPPING, "Bàn giao cho systemd để đổi container (watchdog sắp được khởi động lại)")
        // apply-plan.json must exist before the trigger file is written, because the host script
        // reads it as soon as it is triggered.
        writeApplyPlan(m, plan, requestId, triggerLabel)
        triggerHostApply()
        // Từ đây host script tiếp quản việc đổi container.
    }

    // ---- đường lùi ----

    /** Image cũ được ghim lại để rollback. */
    @Serializable
    data class RollbackImage(val tag: String, val oldImageId: String, val parkedTag: String)

    @Serializable
    data class RollbackPlan(
        val fromVersion: String = "",
        val toVersion: String = "",
        val images: List<RollbackImage> = emptyList(),
        val files: List<String> = emptyList(),
        val createdAt: String = "",
    )

    /** Ghim image cũ và lưu bản sao file cũ, rồi ghi rollback/plan.json. */
    private fun buildRollbackPlan(m: OtaManifest): RollbackPlan {
        /**
         * Old copies are wiped on every run, so rollback/files only ever holds the copies for the
         * latest attempt.
         */
        val filesDir = File(layout.rollback, "files").apply { deleteRecursively(); mkdirs() }

        // Ưu tiên image id đã commit (nếu vẫn còn trên máy), vì tag có thể đã bị đổi ngoài OTA.
        val committed = stateStore.load().committedImages
        val images = m.images.mapNotNull { img ->
            val tagNow = docker.imageId(img.tag)
            // A committed id is used only if that image still exists locally. Otherwise the
            // current tag's id is used.
            val recorded = committed[img.tag]?.takeIf { docker.imageId(it) != null }
            val oldId = recorded ?: tagNow
                ?: run {
                    // Chưa có bản cũ trên máy: không có gì để ghim.
                    log.info("SNAPSHOT_NO_OLD_IMAGE ${img.tag} chưa có trên máy, không cần ghim")
                    return@mapNotNull null
                }
            // A warning is logged only when both ids are known and they differ.
            if (recorded != null && tagNow != null && recorded != tagNow) {
                log.warn("SNAPSHOT_TAG_DRIFT ${img.tag} hiện trỏ ${tagNow.take(19)} nhưng bản đã commit là ${recorded.take(19)} — image bị đổi ngoài đường OTA. Ghim theo bản đã commit để rollback vẫn đúng.")
                status.note("lưu ý: ${img.tag} đã bị đổi ngoài OTA — ghim đường lùi theo bản đã commit")
            }
            // For example, name "wrapper" with version "2.1.0" gives
            // "nvr-ota-rollback/wrapper:2.1.0-prev". Applying the same version again retags over
            // this name.
            val parked = "nvr-ota-rollback/${img.name}:${m.version}-prev"
            // If pinning any image fails, the whole plan is aborted through the catch in
            // applyPackage.
            if (!docker.tag(oldId, parked)) {
                throw IllegalStateException(
                    "không ghim được image cũ của ${img.tag} (id=$oldId) — không có đường lùi thì không được phép áp")
            }
            RollbackImage(img.tag, oldId, parked)
        }

        /**
         * Files that do not exist on the device are neither copied nor listed in the plan.
         */
        val savedFiles = m.files.mapNotNull { fl ->
            val live = File(layout.projectDir, fl.path)
            if (!live.isFile) null else File(filesDir, fl.path).also { it.parentFile?.mkdirs() }.let {
                live.copyTo(it, overwrite = true)
                fl.path
            }
        }
        /**
         * fromVersion is read from state after the images have been pinned.
         */
        val plan = RollbackPlan(
            fromVersion = stateStore.load().installedVersion,
            toVersion = m.version,
            images = images,
            files = savedFiles,
            createdAt = Instant.now().toString(),
        )
        File(layout.rollback, "plan.json").writeText(
            Json { prettyPrint = true }.encodeToString(RollbackPlan.serializer(), plan))
        return plan
    }

    private fun loadTarball(img: OtaImage): Boolean {
        val f = File(layout.staged, img.path)
        // A null result means the load failed. Otherwise the result is the tag that came from the
        // tarball.
        val loaded = docker.load(f) ?: return false
        // Gán tag theo manifest, không theo tên trong tarball; tin cậy nằm ở
        // chữ ký + sha256 của gói.
        if (loaded != img.tag) {
            log.info("IMAGE_RETAG tarball mang tag '$loaded', gán thêm '${img.tag}' theo manifest")
            if (!docker.tag(loaded, img.tag)) return false
        }
        return true
    }

    private fun pullByDigest(img: OtaImage): Boolean {
        // Chỉ pull theo digest, không theo tag: tag có thể bị trỏ lại ở registry.
        if (!img.ref.contains("@sha256:")) {
            log.error("PULL_REFUSED ${img.name} ref không ghim digest: ${img.ref}")
            return false
        }
        if (!config.ota.allow_registry_pull) {
            log.error("PULL_DISABLED ota.allow_registry_pull=false nhưng gói yêu cầu pull ${img.name}")
            return false
        }
        status.note("pull ${img.name} theo digest (anonymous)…")
        if (docker.pullAnonymous(img.ref)) {
            // A pull succeeds only if the digest ref can also be retagged to the manifest tag.
            return docker.tag(img.ref, img.tag)
        }
        val fallback = img.fallback ?: run {
            log.error("PULL_FAIL ${img.name} và không có fallback tarball")
            return false
        }
        status.note("pull thất bại, thử tải tarball dự phòng cho ${img.name}…")
        val fetcher = this.fetcher ?: return false
        // The fallback tarball is checked against its sha256 by downloadUrl. A null result aborts
        // this image.
        val f = fetcher.downloadUrl(fallback.url, File(layout.incoming, "${img.name}-fallback.tar"), fallback.sha256)
            ?: return false
        val loaded = docker.load(f) ?: return false
        // Short-circuit: no retag is done if the tarball already carries the manifest tag.
        return loaded == img.tag || docker.tag(loaded, img.tag)
    }

    // ---- bàn giao cho systemd ----

    /** Kế hoạch áp dụng ghi ra `apply-plan.json` cho host script đọc. */
    @Serializable
    data class ApplyPlan(
        val requestId: String = "",
        val trigger: String = "",
        val fromVersion: String = "",
        val toVersion: String = "",
        val risk: String = "normal",
        // Các service cần dựng lại.
        val recreate: List<String> = emptyList(),
        val overlayFiles: List<String> = emptyList(),
        val imageTags: List<String> = emptyList(),
        val healthChecks: List<OtaHealthCheck> = emptyList(),
        val preApplyHook: String = "",
        val postApplyHook: String = "",
        val createdAt: String = "",
    )

    private fun writeApplyPlan(
        m: OtaManifest, rb: RollbackPlan, requestId: String, trigger: String,
    ) {
        // Suy ra service cần dựng lại từ tên image.
        val services = mutableSetOf<String>()
        /**
         * Checks run in order, so a name that contains both "wrapper" and "frigate" maps to
         * nvr-wrapper. Names that match nothing are skipped through continue.
         */
        for (img in m.images) services += when {
            "wrapper" in img.name -> "nvr-wrapper"
            "watchdog" in img.name -> "nvr-watchdog"
            "frigate" in img.name -> "frigate"
            else -> continue
        }
        /**
         * A change to the compose file or anything under nginx/ forces nvr-wrapper to be
         * recreated, even if no wrapper image changed.
         */
        if (m.files.any { it.path == "docker-compose.yml" || it.path.startsWith("nginx/") }) {
            services += "nvr-wrapper"
        }
        /**
         * Using a set keeps each service once, whichever rule added it.
         */
        services += "nginx" // nginx luôn được dựng lại
        val plan = ApplyPlan(
            requestId = requestId, trigger = trigger,
            fromVersion = rb.fromVersion, toVersion = m.version, risk = m.risk,
            recreate = services.toList(),
            overlayFiles = m.files.map { it.path },
            imageTags = m.images.map { it.tag },
            healthChecks = m.healthChecks,
            preApplyHook = m.hooks.preApply,
            postApplyHook = m.hooks.postApply,
            createdAt = Instant.now().toString(),
        )
        File(layout.root, "apply-plan.json").writeText(
            Json { prettyPrint = true; encodeDefaults = true }.encodeToString(ApplyPlan.serializer(), plan))
        log.info("APPLY_PLAN to=${m.version} recreate=${services.joinToString(",")} overlay=${plan.overlayFiles.size} health=${plan.healthChecks.size}")
    }

    private fun triggerHostApply() {
        // Ghi file trigger; unit systemd .path trên host sẽ chạy script áp dụng.
        layout.triggerFile.writeText("${Instant.now()}\n")
        log.info("HOST_APPLY_TRIGGERED đã ghi ${layout.triggerFile.absolutePath} — systemd nvr-ota-apply.path sẽ chạy scripts/ota-apply.sh")
        status.note("Đã bàn giao cho systemd. Tiến trình còn lại xem tại status.json (host script ghi tiếp).")
    }

    /** Kiểm tra wrapper qua /api/health trên loopback; lỗi kết nối coi như không khoẻ. */
    private fun isWrapperHealthy(): Boolean = runCatching {
        val conn = (URL("http://127.0.0.1:3000/api/health").openConnection() as HttpURLConnection).apply {
            connectTimeout = 3000; readTimeout = 3000; requestMethod = "GET"
        }
        // Only a 2xx response counts as healthy. Timeouts and connection errors count as
        // unhealthy.
        conn.responseCode in 200..299
    }.getOrDefault(false)

    /**
     * Đồng bộ `installedVersion` theo `/api/version` của wrapper. Floor không
     * bao giờ bị hạ xuống.
     */
    private fun syncInstalledVersion() {
        val real = runCatching {
            val conn = (URL("http://127.0.0.1:3000/api/version").openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000; readTimeout = 3000
            }
            if (conn.responseCode !in 200..299) return@runCatching null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            (json.parseToJsonElement(body) as? JsonObject)?.get("version")?.let { (it as? JsonPrimitive)?.content }
        }.getOrNull()?.takeIf { OtaVersion.parseOrNull(it) != null } ?: return

        val st = stateStore.load()
        if (st.installedVersion == real) return
        log.info("STATE_SYNC installedVersion '${st.installedVersion}' → '$real' (theo /api/version)")
        // The floor is the larger of the old floor and the real version. For example, floor 1.4.0
        // with real 1.3.2 keeps 1.4.0. With no parseable floor it becomes the real version.
        val newFloor = listOfNotNull(st.floorParsed, OtaVersion.parseOrNull(real)).maxOrNull()?.raw ?: real
        stateStore.save(st.copy(installedVersion = real, floorVersion = newFloor))
    }

}
