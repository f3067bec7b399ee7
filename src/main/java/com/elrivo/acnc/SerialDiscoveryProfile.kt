/*
 * Holds the serial settings a discovery scan probes, checks them on construction, and expands them
 * into concrete candidates. Scanning runs in two passes: passiveCandidates feeds a listen pass,
 * and its results, ranked by DiscoveryScoring, feed handshakeCandidates for an active pass. With
 * fullMatrix, the passive pass covers every flow setting and no handshake candidates are produced.
 * toJson and fromJson round-trip the profile, and fromJson re-runs the same validation.
 */
package com.elrivo.acnc

import org.json.JSONArray
import org.json.JSONObject

/**
 * Which serial configurations the discovery scan probes.
 *
 * Candidate builders return fully-concrete [SerialCandidate]s.
 */
data class SerialDiscoveryProfile(
    val baudRates: List<Int> = listOf(1_200, 2_400, 4_800, 9_600, 19_200, 38_400, 57_600, 115_200),
    val dataBits: List<Int> = listOf(7, 8),
    val parity: List<String> = listOf("NONE", "EVEN", "ODD"),
    val stopBits: List<Int> = listOf(1, 2),
    val flowControl: List<String> = listOf("NONE", "RTS_CTS", "XON_XOFF"),
    val listenTimeMs: Int = 1_500,
    /**
     * Per-candidate delay between opening the port and starting the listen.
     */
    val settleMs: Int = 100,
    val fullMatrix: Boolean = false,
    val handshakeTopN: Int = 3,
    val handshakeFallbackFormats: List<String> = DEFAULT_FORMATS,
    val responseTimeoutMs: Int = 1_000,
    val activeOnSilentLine: Boolean = false,
    /**
     * Leading bytes of a passively observed telegram, each in 0..255.
     */
    val frameMarkers: List<Int> = emptyList(),
) {
    /**
     * Any empty list or out-of-range value throws IllegalArgumentException, so every candidate
     * built later uses only allowed values; the fallback formats and frame markers may be empty.
     */
    init {
        require(baudRates.isNotEmpty() && baudRates.all { it in 50..4_000_000 }) { "baudRates invalid" }
        require(dataBits.isNotEmpty() && dataBits.all { it in 5..8 }) { "dataBits invalid" }
        require(parity.isNotEmpty() && parity.all { it in PARITIES }) { "parity invalid" }
        require(stopBits.isNotEmpty() && stopBits.all { it == 1 || it == 2 }) { "stopBits invalid" }
        require(flowControl.isNotEmpty() && flowControl.all { it in FLOWS }) { "flowControl invalid" }
        require(listenTimeMs in 100..60_000) { "listenTimeMs must be 100–60000" }
        require(settleMs in 0..5_000) { "settleMs must be 0–5000" }
        require(handshakeTopN in 0..20) { "handshakeTopN must be 0–20" }
        require(responseTimeoutMs in 100..10_000) { "responseTimeoutMs must be 100–10000" }
        // A format is data bits, parity letter and stop bits, such as "7E1"; the pattern
        // guarantees the later PARITY_BY_LETTER.getValue lookup finds its letter.
        require(handshakeFallbackFormats.all { it.matches(Regex("^[5-8][NEOMS][12]$")) }) { "invalid fallback format" }
        require(frameMarkers.all { it in 0..255 }) { "frame markers must be bytes" }
    }

    /** Passive candidates; without the full matrix only a single flow setting (NONE if allowed) is used. */
    fun passiveCandidates(): List<SerialCandidate> {
        // For example, flowControl [RTS_CTS, XON_XOFF] without the full matrix probes only
        // RTS_CTS.
        val flows = if (fullMatrix) flowControl else listOf(if ("NONE" in flowControl) "NONE" else flowControl.first())
        return buildList {
            // Baud rate is the outermost loop; the defaults give 8×2×3×2×1 = 96 candidates, or 288
            // with all three flows.
            for (baud in baudRates) for (bits in dataBits) for (par in parity)
                for (stop in stopBits) for (flow in flows) add(SerialCandidate(baud, bits, par, stop, flow))
        }
    }

    /**
     * Active handshake candidates derived from [passive] results: the top-ranked candidates that
     * received data (or else the fallback formats), crossed with every non-NONE flow setting;
     * de-duplicates by label. Full matrix does no active scan.
     */
    fun handshakeCandidates(passive: List<SerialDiscoveryResult>): List<SerialCandidate> {
        if (fullMatrix) return emptyList()
        val fallbackFlows = flowControl.filter { it != "NONE" }
        // Handshakes only vary the non-NONE flow settings, so a profile allowing only NONE has
        // nothing to add.
        if (fallbackFlows.isEmpty()) return emptyList()
        // Seeding with passive labels skips any handshake candidate whose label matches one
        // already listened to.
        val seen = passive.map { it.candidate.label }.toMutableSet()
        // Resetting flow to NONE makes tops that differ only in flow collapse to the same label in
        // the dedupe below; handshakeTopN = 0 always leads to the fallback branch.
        var tops = DiscoveryScoring.rank(passive).filter { it.rxBytes > 0 }.take(handshakeTopN)
            .map { it.candidate.withFlow("NONE") }
        if (tops.isEmpty()) {
            // Every baud rate is crossed with every fallback format, and formats using disallowed
            // bits, parity or stop bits are dropped; the defaults give 8×2 = 16 tops and, with two
            // flows, 32 candidates.
            tops = baudRates.flatMap { baud ->
                handshakeFallbackFormats.mapNotNull { fmt ->
                    SerialCandidate(baud, fmt[0].digitToInt(), PARITY_BY_LETTER.getValue(fmt[1]), fmt[2].digitToInt(), "NONE")
                        .takeIf { it.dataBits in dataBits && it.parity in parity && it.stopBits in stopBits }
                }
            }
        }
        val out = ArrayList<SerialCandidate>()
        for (top in tops) for (flow in fallbackFlows) {
            val candidate = top.withFlow(flow)
            // A false result from add means the label was seen already, so each label appears at
            // most once.
            if (seen.add(candidate.label)) out += candidate
        }
        return out
    }

    /**
     * Frame markers are written as two-digit uppercase hex, such as 10 → "0A", which fromJson
     * parses back with radix 16.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("baudRates", JSONArray(baudRates)).put("dataBits", JSONArray(dataBits))
        .put("parity", JSONArray(parity)).put("stopBits", JSONArray(stopBits))
        .put("flowControl", JSONArray(flowControl)).put("listenTimeMs", listenTimeMs)
        .put("settleMs", settleMs).put("fullMatrix", fullMatrix)
        .put("handshakeTopN", handshakeTopN).put("handshakeFallbackFormats", JSONArray(handshakeFallbackFormats))
        .put("responseTimeoutMs", responseTimeoutMs).put("activeOnSilentLine", activeOnSilentLine)
        .put("frameMarkers", JSONArray(frameMarkers.map { String.format("%02X", it) }))

    companion object {
        val PARITIES = setOf("NONE", "EVEN", "ODD", "MARK", "SPACE")
        val FLOWS = setOf("NONE", "RTS_CTS", "XON_XOFF")
        private val DEFAULT_FORMATS = listOf("8N1", "7E1")
        private val PARITY_BY_LETTER = mapOf('N' to "NONE", 'E' to "EVEN", 'O' to "ODD", 'M' to "MARK", 'S' to "SPACE")

        // Absent keys fall back to the defaults, while malformed entries throw: a non-numeric
        // element raises JSONException, a bad hex marker raises NumberFormatException, and an
        // out-of-range value fails validation in the constructor.
        fun fromJson(j: JSONObject?): SerialDiscoveryProfile {
            if (j == null) return SerialDiscoveryProfile()
            val d = SerialDiscoveryProfile()
            return SerialDiscoveryProfile(
                baudRates = j.intArr("baudRates", d.baudRates),
                dataBits = j.intArr("dataBits", d.dataBits),
                parity = j.strArr("parity", d.parity),
                stopBits = j.intArr("stopBits", d.stopBits),
                flowControl = j.strArr("flowControl", d.flowControl),
                listenTimeMs = j.optInt("listenTimeMs", d.listenTimeMs),
                settleMs = j.optInt("settleMs", d.settleMs),
                fullMatrix = j.optBoolean("fullMatrix", d.fullMatrix),
                handshakeTopN = j.optInt("handshakeTopN", d.handshakeTopN),
                handshakeFallbackFormats = j.strArr("handshakeFallbackFormats", d.handshakeFallbackFormats),
                responseTimeoutMs = j.optInt("responseTimeoutMs", d.responseTimeoutMs),
                activeOnSilentLine = j.optBoolean("activeOnSilentLine", d.activeOnSilentLine),
                // Frame markers are stored as hex strings.
                frameMarkers = j.strArr("frameMarkers", emptyList()).map { it.toInt(16) },
            )
        }

        // An absent or non-array key gives the fallback, but an empty array gives an empty list,
        // which validation rejects; duplicates are dropped keeping first order.
        private fun JSONObject.intArr(k: String, fallback: List<Int>): List<Int> {
            val a = optJSONArray(k) ?: return fallback
            return (0 until a.length()).map { a.getInt(it) }.distinct()
        }

        private fun JSONObject.strArr(k: String, fallback: List<String>): List<String> {
            val a = optJSONArray(k) ?: return fallback
            // Uppercasing lets "none" or "rts_cts" match the upper-case value sets.
            return (0 until a.length()).map { a.getString(it).uppercase() }.distinct()
        }
    }
}
