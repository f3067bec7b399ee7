/*
 * Holds one probe's result as an immutable data class and renders it as a flat JSON object.
 */
package com.elrivo.acnc

import org.json.JSONObject

/** Result of one probe. */
data class ProbeOutcome(
    val name: String,
    val sent: Boolean,
    val outcome: String,
    val responseBytes: Int = 0,
    val responseHex: String = "",
    val latencyMs: Long? = null,
    val verified: Boolean = false,
    val error: String? = null,
) {
    /**
     * Null latency and error become JSONObject.NULL, so both keys stay present in the output
     * instead of being left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("sent", sent)
        .put("outcome", outcome)
        .put("responseBytes", responseBytes)
        .put("responseHex", responseHex)
        .put("latencyMs", latencyMs ?: JSONObject.NULL)
        .put("verified", verified)
        .put("error", error ?: JSONObject.NULL)
}
