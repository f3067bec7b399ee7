/*
 * Runs a conservative USB serial auto-discovery session on one background thread. start checks the
 * config and the device, resets the shared session fields under a lock, and queues run, which
 * works through three stages: PASSIVE listening, HANDSHAKE candidates derived from the passive
 * results, then ACTIVE read-only probes. Each stage goes through runList, which calls
 * testCandidate per candidate to open the port, capture bytes through the serial rx tap,
 * optionally write probes, close and score. stop and onDeviceDetached only set flags that the
 * worker polls, while status and session read the shared results from other threads. When run ends
 * it restores the serial policy, clears the taps, builds an initiation map from the best result
 * and emits a final event.
 */
package com.elrivo.acnc

import android.hardware.usb.UsbDevice
import android.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conservative serial auto discovery over USB.
 *
 * Runs on its own single-thread executor and uses only [SerialManager]'s
 * public API. PASSIVE and HANDSHAKE candidates are only listened to; the
 * ACTIVE stage sends documented read-only probes. Each candidate's port is
 * closed again before the next candidate is tested.
 */
class SerialDiscoveryManager(
    private val usb: UsbDeviceManager,
    private val serial: SerialManager,
    private val log: NativeLog,
    private val emit: (NativeEvents.Callback, JSONObject) -> Unit,
) {
    /**
     * One daemon worker, so queued runs execute one after another and never overlap, and the
     * thread does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "acnc-discovery").apply { isDaemon = true } }

    /**
     * Set under the lock in start and cleared only at the very end of run's finally block; start
     * rejects with BUSY while it is true.
     */
    @Volatile private var running = false
    /**
     * Polled before each candidate and inside the listen and probe loops, so a stop takes effect
     * at the next check, not instantly.
     */
    @Volatile private var stopRequested = false
    /**
     * Set by the detach callback; runList and testCandidate also check usb.find, so either signal
     * ends the stage with DEVICE_REMOVED.
     */
    @Volatile private var deviceRemoved = false
    /**
     * Compared as a string with the detached device's numeric id.
     */
    @Volatile private var deviceId: String? = null

    // Live state reported by status() and session().
    @Volatile private var status = "IDLE"          // IDLE | RUNNING | COMPLETED | STOPPED | INTERRUPTED
    /**
     * Stage name (PASSIVE, HANDSHAKE, ACTIVE) while running, DONE once run finishes.
     */
    @Volatile private var phase = "IDLE"
    /**
     * Always replaced by a new object rather than edited; the listen loop copies it before adding
     * rxBytes, so a reader holding the previous object never sees it change.
     */
    @Volatile private var progress = JSONObject()
    /**
     * Device summary built in start; buildMap works on a copy with deviceId removed.
     */
    private var deviceJson = JSONObject()
    /**
     * Raw start config; session, rs485Direction and buildMap read optional keys from it.
     */
    @Volatile private var config = JSONObject()
    @Volatile private var startedAt: String? = null
    @Volatile private var finishedAt: String? = null
    @Volatile private var conclusionText = ""
    /**
     * Copy-on-write so status and session can iterate while the worker appends one result per
     * tested candidate.
     */
    private val results = CopyOnWriteArrayList<SerialDiscoveryResult>()
    /**
     * Capped at 2000 entries by say, oldest first out.
     */
    private val logLines = CopyOnWriteArrayList<JSONObject>()
    /**
     * Initiation map of the last finished run, reset to null by start and left null when the run
     * has no best result.
     */
    @Volatile var lastMap: JSONObject? = null
        private set
    /**
     * Explains why the ACTIVE stage sent nothing; stays null when probes were actually sent.
     */
    @Volatile private var activeNote: String? = null

    val isRunning: Boolean get() = running

    // ---- admin -----------------------------------------------------------

    fun start(configJson: String): JSONObject {
        // Parsing and validation happen before the lock, so a malformed config throws without
        // touching session state.
        val cfg = JSONObject(configJson)
        val id = cfg.optString("deviceId")
        // A missing deviceId is rejected the same way as a detached device.
        if (id.isEmpty()) throw SerialException("NO_DEVICE", "deviceId is required.")
        // Profile and probe validation errors surface as IllegalArgumentException and are turned
        // into SerialException codes, so callers only handle one error type.
        val profile = try {
            SerialDiscoveryProfile.fromJson(cfg.optJSONObject("profile"))
        } catch (e: IllegalArgumentException) {
            throw SerialException("INVALID_PROFILE", e.message ?: "Invalid discovery profile.")
        }
        val probes = try {
            ReadOnlyProbeManager.parse(cfg.optJSONArray("probes"))
        } catch (e: IllegalArgumentException) {
            throw SerialException("PROBE_REJECTED", e.message ?: "Probe rejected.")
        }
        // The busy check and the state reset share one lock, so two concurrent start calls cannot
        // both launch a run.
        synchronized(this) {
            if (running) throw SerialException("BUSY", "Auto discovery is already running.")
            // The checks run in a fixed order (attached, driver, permission, port free), which
            // decides which error code a caller sees first.
            val dev = usb.find(id) ?: throw SerialException("NO_DEVICE", "USB device $id is not attached.")
            val driver = usb.probe(dev) ?: throw SerialException(
                "DRIVER_NOT_FOUND",
                "No USB serial driver matches this device — discovery needs a serial adapter.")
            if (!usb.hasPermission(dev)) {
                throw SerialException("PERMISSION_REQUIRED", "USB permission not granted — request it first.")
            }
            if (serial.isConnected(id)) {
                throw SerialException("PORT_IN_USE",
                    "The port is open — disconnect it before auto discovery (ACNC restores it afterwards).")
            }
            // Reset state for a fresh session.
            running = true
            stopRequested = false
            deviceRemoved = false
            deviceId = id
            // Earlier results are dropped so best, ranking and the conclusion only cover this
            // session.
            results.clear()
            logLines.clear()
            lastMap = null
            activeNote = null
            conclusionText = ""
            status = "RUNNING"
            startedAt = NativeLog.isoNow()
            finishedAt = null
            config = cfg
            deviceJson = JSONObject()
                .put("deviceId", id)
                .put("driver", SerialDeviceInfo.driverFamily(driver) ?: JSONObject.NULL)
                .put("vid", NativeLog.hex4(dev.vendorId))
                .put("pid", NativeLog.hex4(dev.productId))
                .put("product", dev.productName ?: JSONObject.NULL)
            // Queued while still holding the lock and after running is set, so the status returned
            // below already reports RUNNING.
            executor.execute { run(dev, profile, probes) }
        }
        // Returns at once; further progress arrives only through emitted events.
        return status()
    }

    /** Graceful stop: finish the current candidate, then close. */
    fun stop(): JSONObject {
        // Does nothing when idle. When running it only sets the flag: the listen and probe loops
        // exit at their next check, testCandidate closes the port, and runList returns
        // STOPPED_BY_USER.
        if (running) {
            stopRequested = true
            say("STOP requested — closing the port after the current candidate step.")
        }
        return status()
    }

    fun onDeviceDetached(dev: UsbDevice) {
        // Detaches of other devices, or any detach while idle, are ignored.
        if (running && dev.deviceId.toString() == deviceId) {
            deviceRemoved = true
            say("USB device removed.")
        }
    }

    // ---- state -----------------------------------------------------------

    fun status(): JSONObject = JSONObject()
        .put("running", running)
        .put("status", status)
        .put("phase", phase)
        .put("progress", progress)
        .put("tested", results.size)
        .put("startedAt", startedAt ?: JSONObject.NULL)
        .put("finishedAt", finishedAt ?: JSONObject.NULL)
        .put("device", deviceJson)
        .put("conclusion", conclusionText)

    /**
     * Extends status with the config echo, every result, the ranking labels, the best result, the
     * map and the log; the profile is re-parsed from the stored config on each call.
     */
    fun session(): JSONObject = status()
        .put("physicalInterface", config.optString("physicalInterface", "UNKNOWN"))
        .put("rs485", config.optJSONObject("rs485") ?: JSONObject.NULL)
        .put("profile", SerialDiscoveryProfile.fromJson(config.optJSONObject("profile")).toJson())
        .put("controllerProfile", config.optString("controllerProfile", "GENERIC"))
        .put("results", JSONArray(results.map { it.toJson() }))
        .put("ranking", JSONArray(DiscoveryScoring.rank(results).map { it.candidate.label }))
        .put("best", best()?.toJson() ?: JSONObject.NULL)
        .put("initiationMap", lastMap ?: JSONObject.NULL)
        .put("activeNote", activeNote ?: JSONObject.NULL)
        .put("log", JSONArray(logLines))

    /**
     * The top-ranked result counts as best only if it received bytes or a probe verified it. For
     * example, a top result with 0 RX bytes and confidence HIGH gives null, which leads to the
     * INCONCLUSIVE conclusion.
     */
    private fun best(): SerialDiscoveryResult? {
        val top = DiscoveryScoring.rank(results).firstOrNull() ?: return null
        return if (top.rxBytes > 0 || top.confidence == "VERIFIED") top else null
    }

    // ---- the state machine -----------------------------------------------

    /** Per-run capture buffer shared with the rx tap. */
    private class Capture {
        /**
         * Shared between the rx tap and the worker; every access synchronizes on this list.
         */
        val chunks = ArrayList<DiscoveryScoring.Chunk>()
        /**
         * Bytes already streamed as DISCOVERY_DATA for the current candidate; reset in
         * testCandidate.
         */
        @Volatile var streamed = 0
        @Volatile var usbErrors = 0
        /**
         * The tap records only while this is true; it is switched on for each candidate's listen
         * and probe window and off afterwards.
         */
        @Volatile var on = false
        /**
         * Start of the capture window in monotonic ms; chunk times and probe latencies are offsets
         * from it.
         */
        @Volatile var t0 = 0L
    }

    /**
     * Monotonic milliseconds from nanoTime, used for deadlines and offsets, not for wall-clock
     * timestamps.
     */
    private fun now(): Long = System.nanoTime() / 1_000_000

    private fun run(dev: UsbDevice, profile: SerialDiscoveryProfile, probes: List<ReadOnlyProbe>) {
        val id = dev.deviceId.toString()
        // Taken before discovery mode is entered and restored in the finally block, whatever the
        // outcome.
        val policySnapshot = serial.policy.snapshot()
        // The passive stages run with enterDiscovery(false); only the ACTIVE stage switches to
        // enterDiscovery(true) with the probe bytes, and it switches back afterwards.
        serial.policy.enterDiscovery(false)
        // One capture is shared by every candidate in every stage; testCandidate resets it at the
        // start of each listen window.
        val capture = Capture()
        var stopReason: String? = null
        // The rx tap: record into the current capture, stream the first bytes as base64 (capped).
        serial.rxTap = { devId, bytes ->
            if (devId == id && capture.on) {
                // Chunk time is the offset from this candidate's capture start.
                synchronized(capture.chunks) {
                    capture.chunks.add(DiscoveryScoring.Chunk(now() - capture.t0, bytes))
                }
                // The cap is checked before adding, so it can be overshot by one chunk: at 2000
                // streamed, a 100-byte chunk still goes out and makes it 2100, and later chunks
                // are not streamed.
                if (capture.streamed < 2048) {
                    capture.streamed += bytes.size
                    emit(NativeEvents.Callback.DISCOVERY_DATA, JSONObject()
                        .put("deviceId", devId)
                        .put("label", progress.optString("label"))
                        .put("timestamp", NativeLog.isoNow())
                        .put("length", bytes.size)
                        .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
                }
            }
        }
        // Any error reported for this device during a candidate makes that candidate
        // USB_TRANSPORT.
        serial.errorTap = { devId, _ -> if (devId == id) capture.usbErrors += 1 }
        try {
            log.add("DISCOVERY_STARTED", mapOf("deviceId" to id, "candidates" to profile.passiveCandidates().size))
            emit(NativeEvents.Callback.DISCOVERY_STARTED, JSONObject()
                .put("device", deviceJson)
                .put("profile", profile.toJson())
                .put("passiveCandidates", profile.passiveCandidates().size)
                .put("probes", probes.size))
            // No probes here, so testCandidate only listens.
            stopReason = runList(dev, profile.passiveCandidates(), "PASSIVE", profile, probes = emptyList(), cap = capture)
            // Stage 2 — handshake candidates derived from the passive results.
            if (stopReason == null) {
                // Handshake variants are derived only from the passive results of this session.
                val passed = results.filter { it.phase == "PASSIVE" }
                stopReason = runList(dev, profile.handshakeCandidates(passed), "HANDSHAKE", profile,
                    probes = emptyList(), cap = capture)
            }
            // Stage 3 — active read initiation, only with documented read-only probes.
            if (stopReason == null) {
                if (probes.isEmpty()) {
                    activeNote = "READ INITIATION PROFILE: NOT AVAILABLE — no documented read-only request for this controller."
                } else {
                    // Up to three ranked candidates that received data.
                    var targets = DiscoveryScoring.rank(results).filter { it.rxBytes > 0 }.take(3).map { it.candidate }
                    if (targets.isEmpty() && profile.activeOnSilentLine) {
                        // Silent line: handshake variants, sent without flow control.
                        targets = profile.copy(flowControl = listOf("NONE", "RTS_CTS"))
                            .handshakeCandidates(emptyList())
                            .map { it.withFlow("NONE") }
                            .distinctBy { it.label }
                    }
                    if (targets.isEmpty()) {
                        activeNote = "No passive RX — documented read requests were not sent on a silent line (enable \"probe silent line\" to allow it)."
                    } else {
                        // try/finally puts the policy back into non-probe mode even if runList
                        // throws.
                        serial.policy.enterDiscovery(true, probes.map { it.bytes })
                        try {
                            stopReason = runList(dev, targets, "ACTIVE", profile, probes, capture)
                        } finally {
                            serial.policy.enterDiscovery(false)
                        }
                    }
                }
                // Logged only when set, that is when the ACTIVE stage sent nothing.
                activeNote?.let { say(it) }
            }
        } catch (e: Exception) {
            // Any exception ends the run as ERROR, which maps to INTERRUPTED status and the
            // internal-error conclusion.
            stopReason = "ERROR"
            val msg = e.message ?: e.javaClass.simpleName
            say("Discovery error: $msg")
            emit(NativeEvents.Callback.DISCOVERY_ERROR, JSONObject().put("message", msg))
        } finally {
            // Cleanup order matters: stop capturing, detach both taps, close the port, restore the
            // policy, then compute best, map and conclusion.
            capture.on = false
            serial.rxTap = null
            serial.errorTap = null
            if (serial.isConnected(id)) serial.disconnect(id, "Auto discovery finished")
            serial.policy.restore(policySnapshot)
            val b = best()
            lastMap = b?.let { buildMap(it, profile, probes) }
            conclusionText = conclusion(b, stopReason)
            status = when (stopReason) {
                null -> "COMPLETED"
                "STOPPED_BY_USER" -> "STOPPED"
                else -> "INTERRUPTED"
            }
            phase = "DONE"
            finishedAt = NativeLog.isoNow()
            // Cleared only after every session field is final, so a caller that sees running false
            // reads a complete result, and a new start cannot begin before the port is closed and
            // the policy restored.
            running = false
            log.add("DISCOVERY_FINISHED", mapOf("status" to status, "tested" to results.size,
                "best" to b?.candidate?.label))
            // Every status other than COMPLETED, INTERRUPTED included, is emitted as
            // DISCOVERY_STOPPED.
            val evName = if (status == "COMPLETED") NativeEvents.Callback.DISCOVERY_COMPLETED
                         else NativeEvents.Callback.DISCOVERY_STOPPED
            emit(evName, JSONObject()
                .put("status", status)
                .put("stopReason", stopReason ?: JSONObject.NULL)
                .put("conclusion", conclusionText)
                .put("best", b?.toJson() ?: JSONObject.NULL)
                .put("initiationMap", lastMap ?: JSONObject.NULL)
                .put("tested", results.size))
        }
    }

    /** Returns a non-null stopReason when the stage must abort. */
    private fun runList(dev: UsbDevice, candidates: List<SerialCandidate>, stage: String,
                        profile: SerialDiscoveryProfile, probes: List<ReadOnlyProbe>,
                        cap: Capture): String? {
        phase = stage
        // Starts from the best result of earlier stages, so DISCOVERY_BEST_CANDIDATE_CHANGED fires
        // only when the label actually changes.
        var lastBest: String? = best()?.candidate?.label
        // Counts consecutive USB_TRANSPORT results; any other result resets it. For the sequence
        // T, T, NO_RX, T, T it reaches 2, drops to 0, then reaches 2 again, so no abort; three T
        // in a row return HARDWARE_ERROR.
        var hardwareErrors = 0
        candidates.forEachIndexed { i0, candidate ->
            val i = i0 + 1
            // forEachIndexed is inline, so this return leaves runList itself. Checking here means
            // a stop never opens another port.
            if (stopRequested) return "STOPPED_BY_USER"
            // Either the removal flag or the device no longer being listed ends the stage.
            if (deviceRemoved || usb.find(dev.deviceId.toString()) == null) return "DEVICE_REMOVED"
            // rxBytes starts at 0 and is raised by the listen loop's progress updates.
            progress = JSONObject().put("phase", stage).put("index", i).put("total", candidates.size)
                .put("label", candidate.label).put("rxBytes", 0)
            emit(NativeEvents.Callback.DISCOVERY_PROGRESS, progress)
            say("Testing ${candidate.label}${if (stage == "PASSIVE") "" else " ($stage)"}")
            val r = testCandidate(dev, candidate, stage, profile, probes, cap)
            results.add(r)
            // Transport and configuration failures log their error text, removal logs the
            // interruption, and everything else logs RX and any positive score.
            say(when (r.faultClass) {
                DiscoveryFault.USB_TRANSPORT, DiscoveryFault.CONFIG_UNSUPPORTED ->
                    "${r.faultClass}: ${r.error ?: ""}"
                DiscoveryFault.DEVICE_REMOVED -> "DISCOVERY INTERRUPTED — USB DEVICE REMOVED"
                else -> "RX=${r.rxBytes}" + (r.score?.takeIf { it > 0 }?.let { " score=${r.score}" } ?: "")
            })
            emit(NativeEvents.Callback.DISCOVERY_CANDIDATE_COMPLETED,
                r.toJson().put("index", i).put("total", candidates.size))
            // Removal ends the stage at once, with no pause and no best-candidate update.
            if (r.faultClass == DiscoveryFault.DEVICE_REMOVED) return "DEVICE_REMOVED"
            hardwareErrors = if (r.faultClass == DiscoveryFault.USB_TRANSPORT) hardwareErrors + 1 else 0
            if (hardwareErrors >= 3) return "HARDWARE_ERROR"
            val b = best()
            if (b != null && b.candidate.label != lastBest) {
                lastBest = b.candidate.label
                emit(NativeEvents.Callback.DISCOVERY_BEST_CANDIDATE_CHANGED, b.toJson())
            }
            // Short pause between candidates.
            sleepChecked(100)
        }
        // A stop during the stage's last candidate still ends the run as stopped.
        return if (stopRequested) "STOPPED_BY_USER" else null
    }

    /** One candidate: open, capture, optionally probe (ACTIVE only), then close. */
    private fun testCandidate(dev: UsbDevice, c: SerialCandidate, stage: String,
                              profile: SerialDiscoveryProfile,
                              probes: List<ReadOnlyProbe>, cap: Capture): SerialDiscoveryResult {
        val id = dev.deviceId.toString()
        val tStart = now()
        val startedAt = NativeLog.isoNow()
        // Builds early-exit results with an empty analysis, no line states, no score and UNKNOWN
        // confidence; usbErrors is 1 only for USB_TRANSPORT.
        fun fault(kind: DiscoveryFault, msg: String?) = SerialDiscoveryResult(
            candidate = c, phase = stage, startedAt = startedAt,
            durationMs = now() - tStart,
            analysis = DiscoveryScoring.Analysis(),
            cts = null, dsr = null, dcd = null, ri = null, rts = null, dtr = null,
            framingErrors = null, parityErrors = null,
            usbErrors = if (kind == DiscoveryFault.USB_TRANSPORT) 1 else 0,
            score = null, confidence = "UNKNOWN", reasons = emptyList(),
            faultClass = kind, error = msg,
        )
        // 1. Open. Settings that cannot be built or applied count as CONFIG_UNSUPPORTED.
        val settings = try {
            // Settings are built before the port is touched; any failure counts as
            // CONFIG_UNSUPPORTED.
            c.toSettings()
        } catch (e: Exception) {
            return fault(DiscoveryFault.CONFIG_UNSUPPORTED, e.message)
        }
        try {
            serial.connect(dev, usb.probe(dev), settings)
        } catch (e: SerialException) {
            // Only the CONFIG_UNSUPPORTED and CONFIG_FAILED codes count as configuration problems.
            // Every other code or exception counts as USB_TRANSPORT and adds to the three-in-a-row
            // abort.
            val kind = if (e.code == "CONFIG_UNSUPPORTED" || e.code == "CONFIG_FAILED")
                DiscoveryFault.CONFIG_UNSUPPORTED else DiscoveryFault.USB_TRANSPORT
            return fault(kind, "${e.code}: ${e.message}")
        } catch (e: Exception) {
            return fault(DiscoveryFault.USB_TRANSPORT, e.message)
        }
        val probeOutcomes = ArrayList<ProbeOutcome>()
        var linesStart: Map<String, Boolean?> = emptyMap()
        var linesEnd: Map<String, Boolean?> = emptyMap()
        try {
            // Runs while capture is still off, so bytes arriving during the settle time are not
            // recorded.
            sleepChecked(profile.settleMs.toLong())
            // Clear the capture buffer.
            synchronized(cap.chunks) { cap.chunks.clear() }
            // Counters and t0 are reset before on is set, so the first recorded chunk is measured
            // against this window.
            cap.usbErrors = 0
            cap.streamed = 0
            cap.t0 = now()
            cap.on = true
            // 2. Record the control lines at the start of the listen window.
            linesStart = safeLines(id)
            // 3. Listen window; report the bytes received so far.
            val deadline = now() + profile.listenTimeMs
            // The window ends early on stop, on removal, or when the port drops.
            while (now() < deadline && !stopRequested && !deviceRemoved && serial.isConnected(id)) {
                // Sleeps in steps of at most 250 ms and at least 1 ms; with 600 ms left the steps
                // are 250, 250, then 100.
                sleepChecked(min(250L, deadline - now()).coerceAtLeast(1L))
                // Counts all bytes captured in this window so far.
                val rxBytes = synchronized(cap.chunks) { cap.chunks.sumOf { it.bytes.size } }
                progress = JSONObject(progress.toString()).put("rxBytes", rxBytes)
                emit(NativeEvents.Callback.DISCOVERY_PROGRESS, progress)
            }
            linesEnd = safeLines(id)
            // 4. Active probes — ACTIVE stage only, read-only whitelist only.
            for (probe in probes) {
                // Probes are skipped entirely outside the ACTIVE stage because the list is empty
                // there.
                if (stopRequested || deviceRemoved || !serial.isConnected(id)) break
                // Chunk count before the write marks where this probe's response begins in the
                // shared buffer.
                val before = synchronized(cap.chunks) { cap.chunks.size }
                // Same time base as the chunk offsets, so latency below is the first response
                // chunk's offset minus this value.
                val probeT0 = now() - cap.t0
                var probeErr: Exception? = null
                try {
                    // Raises the direction line before the write and lowers it after the estimated
                    // transmit time.
                    rs485Direction(id, true)
                    serial.write(id, probe.bytes)  // whitelisted by the policy
                    sleepChecked(txTimeMs(probe.bytes.size, c.baudRate))
                    rs485Direction(id, false)
                } catch (e: Exception) {
                    probeErr = e
                    // After a failure it still tries to return to receive mode, ignoring a second
                    // error.
                    try { rs485Direction(id, false) } catch (_: Exception) {}
                }
                if (probeErr != null) {
                    // A failed write records BLOCKED_OR_FAILED and moves on without waiting for a
                    // response.
                    probeOutcomes.add(ProbeOutcome(probe.name, false, "BLOCKED_OR_FAILED", error = probeErr.message))
                    continue
                }
                sleepChecked(profile.responseTimeoutMs.toLong())
                // Only chunks that arrived after this probe's write; with 5 chunks before and 8
                // now, the response is the last 3.
                val after = synchronized(cap.chunks) { cap.chunks.drop(before) }
                val resp = after.fold(ByteArray(0)) { acc, c2 -> acc + c2.bytes }
                // Null when nothing arrived within the response timeout.
                val latency = after.firstOrNull()?.let { it.atMs - probeT0 }
                probeOutcomes.add(ReadOnlyProbeManager.evaluate(probe, resp, latency))
                log.add("DISCOVERY_PROBE", mapOf("name" to probe.name, "config" to c.label,
                    "responseBytes" to resp.size))
            }
        } finally {
            // Turned off in finally so the tap stops recording even if the loop throws.
            cap.on = false
        }
        // Read before disconnecting: false means the port dropped during the window, which adds
        // one USB error and sets the error text.
        val connected = serial.isConnected(id)
        if (connected) serial.disconnect(id, "Auto discovery: candidate done")
        // Removal outranks everything captured; the candidate's data is discarded.
        if (deviceRemoved || usb.find(id) == null) {
            return fault(DiscoveryFault.DEVICE_REMOVED, "USB device removed")
        }
        // 5. Wrap up: analyze a snapshot of the frozen capture (the tap
        // short-circuits once capture.on is false).
        val chunks = synchronized(cap.chunks) { cap.chunks.toList() }
        val analysis = DiscoveryScoring.analyze(chunks, c.baudRate, profile.frameMarkers)
        // True when every input line read the same at start and end; null when unknown.
        val lineKeys = listOf("cts", "dsr", "cd", "ri")
        // Null if either line read failed or the start read lacks a value for any input line;
        // otherwise true only if all four lines match.
        val linesStable: Boolean? =
            if (linesStart.isEmpty() || linesEnd.isEmpty() || lineKeys.any { linesStart[it] == null }) null
            else lineKeys.all { linesStart[it] == linesEnd[it] }
        val scored = DiscoveryScoring.score(analysis, null, null, linesStable)
        // A documented read request answered = protocol-level verification.
        var confidence = scored.confidence
        val reasons = scored.reasons.toMutableList()
        // One verified probe overrides the scored confidence.
        if (probeOutcomes.any { it.verified }) {
            confidence = "VERIFIED"
            reasons.add("protocol-level response to a documented read-only request")
        }
        // A connection lost during the candidate counts as one more USB error.
        val usbErrors = cap.usbErrors + if (connected) 0 else 1
        // 6. Keep at most the first 512 bytes of the capture.
        val keepBytes = synchronized(cap.chunks) {
            var acc = ByteArray(0)
            for (c2 in cap.chunks) {
                if (acc.size >= 512) break
                acc += c2.bytes
            }
            acc
        }
        // USB errors take precedence, so a candidate that received data but had an error gets no
        // score and UNKNOWN confidence.
        val faultClass = when {
            usbErrors > 0 -> DiscoveryFault.USB_TRANSPORT
            analysis.rxBytes == 0 -> DiscoveryFault.NO_RX
            else -> DiscoveryFault.NONE
        }
        return SerialDiscoveryResult(
            candidate = c, phase = stage, startedAt = startedAt,
            durationMs = now() - tStart, analysis = analysis,
            cts = linesEnd["cts"], dsr = linesEnd["dsr"], dcd = linesEnd["cd"],
            ri = linesEnd["ri"], rts = linesEnd["rts"], dtr = linesEnd["dtr"],
            framingErrors = null, parityErrors = null,
            usbErrors = usbErrors,
            // No winner when the line broke under the candidate.
            score = if (faultClass == DiscoveryFault.USB_TRANSPORT) null else scored.score,
            confidence = if (faultClass == DiscoveryFault.USB_TRANSPORT) "UNKNOWN" else confidence,
            reasons = reasons, faultClass = faultClass,
            error = if (!connected) "Connection lost during listening (USB transport)" else null,
            sampleHex = if (keepBytes.isEmpty()) "" else HexCodec.toHex(keepBytes.copyOf(min(keepBytes.size, 512))),
            probes = probeOutcomes,
        )
    }

    private fun rs485Direction(id: String, txMode: Boolean) {
        // Only 2W wiring with RTS direction switches a line here; an absent or different rs485
        // config is a no-op.
        val rs485 = config.optJSONObject("rs485") ?: return
        if (rs485.optString("wiring") != "2W" || rs485.optString("direction") != "RTS") return
        serial.setControlLines(id, null, txMode, "RS485_DIRECTION")
    }

    /**
     * Integer arithmetic: 8 bytes at 9600 baud gives 88000 / 9600 = 9, plus 2, so 11 ms.
     */
    private fun txTimeMs(bytes: Int, baud: Int): Long =
        (bytes * 11L * 1000L) / baud + 2L

    /**
     * A failed read becomes an empty map, which makes linesStable unknown instead of aborting the
     * candidate.
     */
    private fun safeLines(id: String): Map<String, Boolean?> =
        try { serial.controlLines(id) } catch (e: Exception) { emptyMap() }

    /**
     * Non-positive durations skip the sleep; an interrupt ends the sleep early and sets the
     * interrupt flag again instead of throwing.
     */
    private fun sleepChecked(ms: Long) { if (ms > 0) try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() } }

    private fun say(text: String) {
        val line = JSONObject().put("t", NativeLog.isoNow()).put("text", text)
        logLines.add(line)
        // Removes the oldest lines until at most 2000 remain.
        while (logLines.size > 2000) logLines.removeAt(0)
        emit(NativeEvents.Callback.DISCOVERY_LOG, line)
    }

    // ---- initiation map + conclusion ------------------------------------

    private fun buildMap(b: SerialDiscoveryResult, profile: SerialDiscoveryProfile,
                         probes: List<ReadOnlyProbe>): JSONObject {
        // Without mapName, the name is built from the driver, vid and pid in deviceJson.
        val name = config.optString("mapName").ifEmpty {
            "${deviceJson.optString("driver", "serial")}-${deviceJson.optString("vid")}${deviceJson.optString("pid")}"
        }
        // The string round trip makes a separate copy, so removing deviceId leaves deviceJson
        // intact.
        val dev = JSONObject(deviceJson.toString()).apply { remove("deviceId") }
        return InitiationMap.build(
            name = name,
            platform = "ANDROID_NATIVE_USB",
            device = dev,
            physicalInterface = config.optString("physicalInterface", "UNKNOWN"),
            rs485 = config.optJSONObject("rs485"),
            best = b,
            sampleDuration = min(profile.listenTimeMs, 1000),
            machineProfile = config.optString("machineProfile").ifEmpty { null },
            controllerProfile = config.optString("controllerProfile", "GENERIC"),
            probes = probes,
        )
    }

    private fun conclusion(b: SerialDiscoveryResult?, stopReason: String?): String {
        // Removal, hardware and internal-error stops return fixed text regardless of any best
        // result.
        when (stopReason) {
            "DEVICE_REMOVED" -> return "DISCOVERY INTERRUPTED — USB DEVICE REMOVED"
            "HARDWARE_ERROR" -> return "DISCOVERY STOPPED — repeated USB transport errors " +
                "(not a serial-setting problem). Check cable/OTG/power."
            "ERROR" -> return "DISCOVERY STOPPED — internal error, see the discovery log."
        }
        // A user stop only adds a prefix; the partial results are still summarized.
        val stopped = if (stopReason == "STOPPED_BY_USER") "Stopped by user — partial results. " else ""
        if (b == null) {
            // Counts results that reached the listen window: with 10 results, 2 USB_TRANSPORT and
            // 1 CONFIG_UNSUPPORTED, real is 7 and the tail reads ", 2 USB transport error(s)".
            val real = results.count { it.faultClass !in setOf(
                DiscoveryFault.USB_TRANSPORT, DiscoveryFault.CONFIG_UNSUPPORTED, DiscoveryFault.DEVICE_REMOVED) }
            val transport = results.count { it.faultClass == DiscoveryFault.USB_TRANSPORT }
            val tail = if (transport > 0) ", $transport USB transport error(s)" else ""
            return stopped + "INCONCLUSIVE — no data received with $real tested setting(s)" + tail +
                ". Possible reasons: controller sends only on request (read initiation needed), " +
                "handshake not satisfied, TX/RX or GND wiring, RS232/RS485 mismatch, " +
                "controller state (alarm) blocks the port."
        }
        // True if any ACTIVE result had every probe answer NO_RESPONSE while the line showed life
        // (bytes received, or CTS or DSR asserted).
        val allProbesSilent = results.any { r ->
            r.phase == "ACTIVE" && r.probes.isNotEmpty() && r.probes.all { it.outcome == "NO_RESPONSE" } &&
                (r.rxBytes > 0 || r.cts == true || r.dsr == true)
        }
        val blockedNote = if (allProbesSilent)
            " Read requests got no answer although the line is alive: POSSIBLE CONTROLLER STATE " +
                "BLOCKING COMMUNICATION (e.g. alarm)." else ""
        // A null score is shown as a dash.
        val scoreTxt = b.score?.toString() ?: "—"
        val confNote = if (b.confidence == "VERIFIED") "" else " Not verified — confirm against the controller documentation."
        return stopped + "BEST CANDIDATE: ${b.candidate.label} — ${b.confidence}, score $scoreTxt." +
            confNote + blockedNote
    }
}
