package com.elrivo.acnc

import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.sqrt

/**
 * Deterministic heuristic scoring for discovery probe results.
 */
object DiscoveryScoring {

    /** Ascending order used to rank/compare confidence buckets (highest last). */
    val CONFIDENCE_ORDER = listOf("UNKNOWN", "CANDIDATE", "PROBABLE", "HIGH_CONFIDENCE", "VERIFIED")

    /**
     * Worked values: 9600 baud gives 4.01 + 15 = 19.01, so the 20 ms floor applies; 1200 baud
     * gives 32.08 + 15 = 47.08 ms.
     */
    fun frameGapMs(baud: Int): Double = maxOf(20.0, 11.0 * 3500.0 / baud + 15.0)

    /** Captured RX chunk: when it arrived (ms) + its raw bytes. */
    data class Chunk(val atMs: Long, val bytes: ByteArray)

    /** Summary of a set of passive-listen chunks. */
    data class Analysis(
        val rxBytes: Int = 0,
        val frameCandidates: Int = 0,
        val asciiRatio: Double = 0.0,
        val junkRatio: Double = 0.0,
        val lines: Int = 0,
        /** Max number of frames sharing the same frame length (0 unless >= 2). */
        val repeatedPatterns: Int = 0,
        /** Frames of at least 4 bytes that pass `ReadOnlyPolicy.crcValid`. */
        val validFrames: Int = 0,
        /** Frames whose first byte is one of the given frame markers. */
        val markerHits: Int = 0,
        val firstByteMs: Long? = null,
        /** Coefficient of variation of inter-frame start gaps; null when <3 frames / degenerate. */
        val gapCv: Double? = null,
    )

    /** Heuristic 0–100 score, its confidence bucket and the reasons behind it. */
    data class Score(val score: Int, val confidence: String, val reasons: List<String>)

    /**
     * Turn [chunks] captured at [baudRate] (gap threshold = [frameGapMs]) into an [Analysis].
     * Chunks with inter-arrival gap < threshold are treated as one contiguous frame;
     * each frame's concatenated bytes are then scored for length-modal-count, CRC-validity,
     * and documented-marker hits.
     */
    fun analyze(
        chunks: List<Chunk>,
        baudRate: Int,
        frameMarkers: List<Int> = emptyList(),
    ): Analysis {
        val total = chunks.sumOf { it.bytes.size }
        // Empty input returns an all-default Analysis, which score() maps to UNKNOWN.
        if (total == 0) return Analysis()
        val all = ByteArray(total).also { out ->
            var off = 0
            chunks.forEach { c -> c.bytes.copyInto(out, off); off += c.bytes.size }
        }

        var ascii = 0
        var junk = 0
        for (b in all) {
            val v = b.toInt() and 0xFF
            if (v in 0x20..0x7E || v == 0x09 || v == 0x0A || v == 0x0D) ascii++
            if (v == 0x00 || v == 0xFF) junk++
        }

        // Count line breaks preceded by at least 2 printable chars, over the first 4 KB.
        val scanLen = minOf(all.size, 4096)
        var lines = 0
        var run = 0
        for (i in 0 until scanLen) {
            val v = all[i].toInt() and 0xFF
            if (v == 0x0A || v == 0x0D) {
                // CR followed by LF counts once, because the CR resets run before the LF is seen.
                // A tab also resets run.
                if (run >= 2) lines++
                run = 0
            } else if (v in 0x20..0x7E) {
                run++
            } else {
                run = 0
            }
        }

        // Group chunks into candidate frames: gap < threshold ⇒ same frame.
        val gapMs = frameGapMs(baudRate)
        data class Frame(val start: Long, var end: Long, val parts: MutableList<ByteArray>)
        val frames = mutableListOf<Frame>()
        chunks.forEach { c ->
            val last = frames.lastOrNull()
            // The gap is measured from the previous chunk's arrival, not the frame start, so a
            // steady stream keeps extending one frame. Chunks are assumed to be in arrival order.
            if (last != null && (c.atMs - last.end) < gapMs) {
                last.parts += c.bytes; last.end = c.atMs
            } else {
                frames += Frame(c.atMs, c.atMs, mutableListOf(c.bytes))
            }
        }

        val lengthCounts = mutableMapOf<Int, Int>()
        var valid = 0
        var markers = 0
        frames.forEach { f ->
            val fb = f.parts.reduce { a, b -> a + b }
            lengthCounts[fb.size] = (lengthCounts[fb.size] ?: 0) + 1
            if (fb.size >= 4 && ReadOnlyPolicy.crcValid(fb)) valid++
            if (frameMarkers.isNotEmpty() && (fb[0].toInt() and 0xFF) in frameMarkers) markers++
        }
        // Single-occurrence lengths give 1 here; they are reported as 0 in the returned Analysis.
        val repeated = lengthCounts.values.maxOrNull() ?: 0

        val gapCv = if (frames.size >= 3) {
            val deltas = (1 until frames.size).map { (frames[it].start - frames[it - 1].start).toDouble() }
            val mean = deltas.average()
            // Population std dev (not sample).
            val sd = sqrt(deltas.sumOf { (it - mean) * (it - mean) } / deltas.size)
            // Rounded to 3 decimals. Example: starts 0, 100, 250 give deltas 100 and 150, mean
            // 125, sd 25, CV 0.2. If every frame starts in the same ms, the mean is 0 and the
            // result is null.
            if (mean > 0) Math.round(sd / mean * 1000) / 1000.0 else null
        } else null

        return Analysis(
            rxBytes = total,
            frameCandidates = frames.size,
            asciiRatio = ascii.toDouble() / total,
            junkRatio = junk.toDouble() / total,
            lines = lines,
            repeatedPatterns = if (repeated >= 2) repeated else 0,
            validFrames = valid,
            markerHits = markers,
            firstByteMs = chunks.firstOrNull()?.atMs,
            gapCv = gapCv,
        )
    }

    /**
     * Score an [Analysis] + framing/parity error counts + control-line stability into
     * a 0–100 heuristic [Score]. Rubric order matters: early returns for 0-byte, then
     * +/- accumulation, then a final one-of-three bucket.
     *
     * `score >= 90` only yields HIGH_CONFIDENCE together with strong evidence
     * (≥3 valid frames OR ≥3 marker hits OR ≥3 text lines).
     */
    fun score(
        a: Analysis,
        framing: Int?,
        parity: Int?,
        linesStable: Boolean?,
    ): Score {
        if (a.rxBytes == 0) {
            return Score(0, "UNKNOWN", listOf("No bytes received while listening."))
        }
        val reasons = mutableListOf<String>()
        var s = 0
        s += 25; reasons += "+25 RX ${a.rxBytes} B"
        // 100 B gives floor(2·log2 101) = 13; the cap of 15 is reached from 181 B.
        val vol = minOf(15, floor(2.0 * log2(a.rxBytes + 1.0)).toInt())
        s += vol; reasons += "+$vol volume"
        // Both near-pure text and near-pure binary earn this. The 0.15–0.85 middle can be
        // penalised further down.
        if (a.asciiRatio >= 0.90 || a.asciiRatio <= 0.10) {
            s += 10; reasons += "+10 consistent printable/binary content"
        }
        if (a.lines >= 1) {
            // Three lines reach the cap: 4·3 = 12, capped at 10.
            val ln = minOf(10, 4 * a.lines)
            s += ln; reasons += "+$ln ${a.lines} text line(s)"
        }
        if (a.repeatedPatterns >= 2) {
            s += 10; reasons += "+10 repeated frame length (${a.repeatedPatterns}×)"
        }
        if (a.validFrames >= 1) {
            // Three frames give 24; four or more hit the cap of 25.
            val vf = minOf(25, 8 * a.validFrames)
            s += vf; reasons += "+$vf ${a.validFrames} CRC-valid frame(s)"
        }
        if (a.markerHits >= 1) {
            s += 10; reasons += "+10 documented frame marker (${a.markerHits}×)"
        }
        if (linesStable == true) { s += 5; reasons += "+5 stable control lines" }
        if (a.frameCandidates >= 3 && a.gapCv != null && a.gapCv < 0.25) {
            s += 5; reasons += "+5 consistent timing"
        }
        // --- adverse
        val framingAdv = (framing ?: 0) + (parity ?: 0)
        if (framingAdv > 0) {
            // Three errors would give 45, so they are capped at 40.
            val fa = minOf(40, 15 * framingAdv); s -= fa; reasons += "−$fa $framingAdv framing/parity error(s)"
        }
        if (a.junkRatio > 0.5) { s -= 25; reasons += "−25 mostly 0x00/0xFF (break or wrong baud)" }
        if (a.asciiRatio > 0.15 && a.asciiRatio < 0.85 && a.lines == 0 && a.validFrames == 0 && a.repeatedPatterns < 2) {
            s -= 15; reasons += "−15 unstructured byte stream"
        }
        // Bonuses can total 115 and penalties 80, so both bounds are reachable.
        s = s.coerceIn(0, 100)
        // HIGH_CONFIDENCE needs structural evidence in addition to the score.
        val strong = a.validFrames >= 3 || a.markerHits >= 3 || a.lines >= 3
        // UNKNOWN comes only from the early return, and VERIFIED is never produced here. A score
        // of 90 or more without strong evidence stays PROBABLE.
        val confidence = when {
            s >= 90 && strong -> "HIGH_CONFIDENCE"
            s >= 50 -> "PROBABLE"
            else -> "CANDIDATE"
        }
        return Score(s, confidence, reasons)
    }

    /**
     * Rank [results] deterministically by [CONFIDENCE_ORDER] (descending) then score then
     * validFrames then rxBytes, EXCLUDING terminal fault classes ([DiscoveryFault.USB_TRANSPORT],
     * [DiscoveryFault.CONFIG_UNSUPPORTED], [DiscoveryFault.DEVICE_REMOVED]).
     */
    fun rank(results: List<SerialDiscoveryResult>): List<SerialDiscoveryResult> {
        val scored = results.filter { it.faultClass !in setOf(DiscoveryFault.USB_TRANSPORT,
            DiscoveryFault.CONFIG_UNSUPPORTED, DiscoveryFault.DEVICE_REMOVED) }
        // A confidence missing from CONFIDENCE_ORDER gets index −1 and sorts after UNKNOWN.
        // sortedWith is stable, so full ties keep their input order.
        return scored.sortedWith(
            compareByDescending<SerialDiscoveryResult> { CONFIDENCE_ORDER.indexOf(it.confidence) }
                .thenByDescending { it.score ?: 0 }
                .thenByDescending { it.analysis.validFrames }
                .thenByDescending { it.rxBytes }
        )
    }
}
