/*
 * Holds the outcome of probing one serial candidate during a discovery phase: traffic analysis,
 * modem line states, error counts, score and probe outcomes. toJson flattens all of it into a
 * single JSON object, starting from the candidate's own JSON and nesting each probe's JSON in an
 * array.
 */
package com.elrivo.acnc

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * When a line state, framing or parity count, score or error is null, it is written as
 * JSONObject.NULL, so its key is still present in the output.
 */
data class SerialDiscoveryResult(
    val candidate: SerialCandidate,
    val phase: String,
    val startedAt: String,
    val durationMs: Long,
    val analysis: DiscoveryScoring.Analysis,
    val cts: Boolean?, val dsr: Boolean?, val dcd: Boolean?,
    val ri: Boolean?, val rts: Boolean?, val dtr: Boolean?,
    val framingErrors: Int?, val parityErrors: Int?,
    val usbErrors: Int,
    val score: Int?,
    val confidence: String,
    val reasons: List<String>,
    val faultClass: DiscoveryFault,
    val error: String? = null,
    val sampleHex: String = "",
    val probes: List<ProbeOutcome> = emptyList()
) {
    // Shortcut to analysis.rxBytes.
    val rxBytes: Int get() = analysis.rxBytes

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Result keys are added to the candidate's object, so any key the candidate already wrote
        // is overwritten by the result's value.
        val o = candidate.toJson()
        o.put("phase", phase)
            .put("startedAt", startedAt)
            .put("durationMs", durationMs)
            .put("rxBytes", analysis.rxBytes)
            .put("frameCandidates", analysis.frameCandidates)
            .put("asciiRatio", round3(analysis.asciiRatio))
            .put("junkRatio", round3(analysis.junkRatio))
            .put("lines", analysis.lines)
            .put("repeatedPatterns", analysis.repeatedPatterns)
            .put("validFrames", analysis.validFrames)
            .put("markerHits", analysis.markerHits)
            .put("firstByteMs", analysis.firstByteMs ?: JSONObject.NULL)
            .put("gapCv", analysis.gapCv ?: JSONObject.NULL)
            .put("cts", cts ?: JSONObject.NULL)
            .put("dsr", dsr ?: JSONObject.NULL)
            .put("dcd", dcd ?: JSONObject.NULL)
            .put("ri", ri ?: JSONObject.NULL)
            .put("rts", rts ?: JSONObject.NULL)
            .put("dtr", dtr ?: JSONObject.NULL)
            .put("framingErrors", framingErrors ?: JSONObject.NULL)
            .put("parityErrors", parityErrors ?: JSONObject.NULL)
            .put("usbErrors", usbErrors)
            .put("score", score ?: JSONObject.NULL)
            .put("confidence", confidence)
            .put("reasons", JSONArray(reasons))
            .put("faultClass", faultClass.name)
            .put("error", error ?: JSONObject.NULL)
            .put("sampleHex", sampleHex)
            .put("probes", JSONArray(probes.map { p -> p.toJson() }))
        return o
    }

    /**
     * For example, 0.6667 becomes 666.7, rounds to 667 and gives 0.667.
     */
    private fun round3(v: Double): Double = Math.round(v * 1000.0) / 1000.0
}
